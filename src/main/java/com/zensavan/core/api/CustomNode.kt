/*
 * Serializable description of one node with its host, port and location labels; every field except
 * pin_sha256 is required, so decoding fails when any of them is missing.
 */
package com.zensavan.core.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CustomNode(
    @SerialName("host") val host: String,
    @SerialName("port") val port: Int,
    @SerialName("location") val location: String,
    @SerialName("location_code") val locationCode: String,
    /**
     * Optional SHA-256 fingerprint of the node cert.
     */
    @SerialName("pin_sha256") val pinSha256: String? = null,
)
