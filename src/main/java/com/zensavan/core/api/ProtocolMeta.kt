/*
 * Carries optional string settings and one flag, decoded by kotlinx.serialization, which maps the
 * snake_case keys to these properties.
 */
package com.zensavan.core.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field defaults to null, so a key missing from the input decodes as null instead of
 * failing.
 */
@Serializable
data class ProtocolMeta(
    @SerialName("protocol") val protocol: String? = null,
    @SerialName("display_name") val displayName: String? = null,
    @SerialName("client") val client: String? = null,
    @SerialName("transport") val transport: String? = null,
    @SerialName("connect_mode") val connectMode: String? = null,
    @SerialName("config_source") val configSource: String? = null,
    @SerialName("preferred_connect_mode") val preferredConnectMode: String? = null,
    @SerialName("default_selected") val defaultSelected: Boolean? = null
)
