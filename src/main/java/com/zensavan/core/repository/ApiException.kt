package com.zensavan.core.repository

import com.zensavan.core.api.ErrorBody
import java.io.IOException

/**
 * An HTTP error from the API; the message is the server's detail where it gave one.
 */
open class ApiException(val code: Int, message: String) : Exception(message) {
    /**
     * The code is always 401, so callers can catch a refused login by type.
     */
    class Unauthorized(message: String) : ApiException(401, message)

    companion object {
        fun fromHttp(code: Int, err: ErrorBody?, fallbackMessage: String): ApiException {
            // A missing or blank detail uses the fallback message, e.g. a 503 with
            // {"detail":"maintenance"} gives "maintenance".
            val message = err?.detail?.takeIf { it.isNotBlank() } ?: fallbackMessage
            return if (code == 401) Unauthorized(message) else ApiException(code, message)
        }
    }
}

/**
 * True when the request never got an answer (refused, unknown host, timeout, TLS failure). An
 * ApiException or a body that does not parse is not an IOException, so it gives false.
 */
internal fun Throwable?.isConnectionError(): Boolean = this is IOException
