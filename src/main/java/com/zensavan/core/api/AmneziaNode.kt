package com.zensavan.core.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field must be present in the input, or decoding fails.
 */
@Serializable
data class AmneziaNode(
    @SerialName("host") val host: String,
    @SerialName("port") val port: Int,
    @SerialName("location") val location: String,
    @SerialName("location_code") val locationCode: String,
)
