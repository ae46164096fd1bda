/*
 * Decodes a JSON configuration payload with kotlinx.serialization, mapping its snake_case keys
 * onto Kotlin properties and nesting ProtocolSelection, Configs and AccountInfo values.
 */
package com.zensavan.core.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so a key missing from the JSON decodes to null, an empty list or
 * false rather than failing; configs and account lack SerialName and are read under their own
 * names.
 */
@Serializable
data class ConfigResponse(
    @SerialName("config_schema_version")
    val configSchemaVersion: String? = null,
    @SerialName("available_protocols")
    val availableProtocols: List<String> = emptyList(),
    @SerialName("default_protocol")
    val defaultProtocol: String? = null,
    @SerialName("protocol_selection")
    val protocolSelection: ProtocolSelection? = null,
    val configs: Configs? = null,
    @SerialName("expires_at")
    val expiresAt: String? = null,
    @SerialName("devices_used")
    val devicesUsed: Int? = null,
    @SerialName("devices_limit")
    val devicesLimit: Int? = null,
    @SerialName("access_token")
    val accessToken: String? = null,
    @SerialName("configs_unavailable")
    val configsUnavailable: Boolean = false,
    val account: AccountInfo? = null,
)
