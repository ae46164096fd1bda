/*
 * Account details decoded with kotlinx.serialization; every field defaults to null, so JSON that
 * lacks any key still decodes.
 */
package com.zensavan.core.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AccountInfo(
    val login: String? = null,
    val email: String? = null,
    @SerialName("telegram_linked") val telegramLinked: Boolean? = null,
)
