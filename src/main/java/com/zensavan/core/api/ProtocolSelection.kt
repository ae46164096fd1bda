package com.zensavan.core.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The server's protocol_selection block; a missing list decodes as empty, a missing default as null.
 */
@Serializable
data class ProtocolSelection(
    @SerialName("available_protocols") val availableProtocols: List<String> = emptyList(),
    @SerialName("default_protocol") val defaultProtocol: String? = null,
)
