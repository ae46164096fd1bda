/*
 * Fetches a URL's body as a string with one shared OkHttp client using 15-second connect and read
 * timeouts, returning null instead of throwing.
 */
package com.zensavan.core.util

import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient
import okhttp3.Request

object HttpUtil {
    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .build()

    /**
     * Blocking call; a non-2xx status, a missing body or any exception, including a malformed URL,
     * yields null.
     */
    fun getUrlContent(url: String, userAgent: String? = null): String? {
        return try {
            val req = Request.Builder()
                .url(url)
                .apply { if (userAgent != null) header("User-Agent", userAgent) }
                .build()

            client.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) null else resp.body?.string()
            }
        } catch (_: Exception) {
            null
        }
    }
}
