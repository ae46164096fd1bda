/*
 * Models an info response for kotlinx.serialization, mapping snake_case JSON keys onto Kotlin
 * properties.
 */
package com.zensavan.core.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only the schema version and auth note have null defaults, so they may be absent from the JSON;
 * the other three keys must be present.
 */
@Serializable
data class InfoResponse(
    @SerialName("api_version") val apiVersion: String,
    @SerialName("config_schema_version") val configSchemaVersion: String? = null,
    @SerialName("config_path") val configPath: String,
    @SerialName("user_agent") val userAgent: String,
    @SerialName("auth_note") val authNote: String? = null
)
