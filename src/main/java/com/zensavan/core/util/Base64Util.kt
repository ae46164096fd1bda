/*
 * Decodes Base64 text to a UTF-8 string, trying standard and URL-safe alphabets with and without
 * trailing padding.
 */
package com.zensavan.core.util

import java.util.Base64

object Base64Util {

    fun tryDecodeBase64(text: String?): String? {
        if (text.isNullOrEmpty()) return null
        // Tried in order, and the first decode that does not throw wins; invalid UTF-8 bytes do
        // not fail, since String substitutes replacement characters.
        val attempts: List<() -> ByteArray> = listOf(
            { Base64.getDecoder().decode(text) },
            { Base64.getDecoder().decode(text.trimEnd('=')) },
            { Base64.getUrlDecoder().decode(text) },
            { Base64.getUrlDecoder().decode(text.trimEnd('=')) },
        )
        for (attempt in attempts) {
            try {
                return String(attempt(), Charsets.UTF_8)
            } catch (_: Exception) {
            }
        }
        return null
    }

    fun decode(text: String?): String {
        if (text.isNullOrEmpty()) return ""
        var decoded = tryDecodeBase64(text)
        if (decoded == null) {
            val trimmed = text.trimEnd('=')
            // When nothing decodes, the input itself comes back with trailing '=' removed, so
            // plain text passes through.
            decoded = tryDecodeBase64(trimmed) ?: trimmed
        }
        return decoded
    }
}
