package com.zensavan.core.api

import kotlinx.serialization.Serializable

/**
 * JSON body of an HTTP error, {"detail": "..."}; detail is the server's message.
 */
@Serializable
data class ErrorBody(
    val detail: String? = null,
)
