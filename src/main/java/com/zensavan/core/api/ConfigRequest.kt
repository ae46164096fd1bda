/*
 * Request body that sends the device fingerprint under the JSON key device_fingerprint.
 */
package com.zensavan.core.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ConfigRequest(
    @SerialName("device_fingerprint")
    val deviceFingerprint: String,
)
