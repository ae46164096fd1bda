package com.zensavan.core.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so a response missing any key still decodes; an empty object yields
 * no meta, no links, no primary link.
 */
@Serializable
data class MarzbanConfig(
    // Protocol metadata, carried as a nested object under "_meta".
    @SerialName("_meta") val meta: ProtocolMeta? = null,
    // Subscription links offered by the server.
    @SerialName("links") val links: List<String> = emptyList(),
    // The server's recommended link, if any.
    @SerialName("primary_link") val primaryLink: String? = null,
    // Set by the server when primaryLink is a fallback link.
    @SerialName("primary_link_fallback") val primaryLinkFallback: Boolean = false
)
