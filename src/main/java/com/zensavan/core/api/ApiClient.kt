package com.zensavan.core.api

import java.net.URL
import java.security.KeyStore
import java.security.SecureRandom
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import okhttp3.OkHttpClient

/**
 * Configured OkHttp client builder.
 *
 * When the base URL points at the fallback IP (or at a configured override IP), requests carry the matching
 * Host header and TLS connections go through [SniFallbackSocketFactory] with that host name.
 */
object ApiClient {
    const val FALLBACK_API_IP = "203.0.113.75"
    const val FALLBACK_API_HOST = "api.fallback.example"

    fun buildOkHttpClient(
        baseUrl: String,
        userAgent: String,
        apiServerIpOverride: String?,
        apiHostHeaderOverride: String?,
        debug: Boolean = false,
    ): OkHttpClient {
        // An unparsable base URL gives an empty host, which matches neither the fallback IP nor a
        // non-blank override, so the default client is built.
        val baseHost = safeHost(baseUrl).orEmpty()

        val effectiveApiServerIp = when {
            // Requests already target the fallback IP directly.
            baseHost == FALLBACK_API_IP -> FALLBACK_API_IP

            // Override IP applies only when the base URL host is that IP and a host header is given.
            !apiServerIpOverride.isNullOrBlank() &&
                baseHost == apiServerIpOverride &&
                !apiHostHeaderOverride.isNullOrBlank() -> apiServerIpOverride

            else -> null
        }

        val effectiveApiHostHeader = when {
            // The fallback IP always gets FALLBACK_API_HOST, even when a host header override is
            // also given.
            baseHost == FALLBACK_API_IP -> FALLBACK_API_HOST
            !apiHostHeaderOverride.isNullOrBlank() && !effectiveApiServerIp.isNullOrBlank() -> apiHostHeaderOverride
            else -> null
        }

        // Same rule as the Host header, so SNI and Host always name the same server.
        val effectiveSniHost = when {
            baseHost == FALLBACK_API_IP -> FALLBACK_API_HOST
            !apiHostHeaderOverride.isNullOrBlank() && !effectiveApiServerIp.isNullOrBlank() -> apiHostHeaderOverride
            else -> null
        }

        val builder = OkHttpClient.Builder()
            .connectTimeout(45, TimeUnit.SECONDS)
            .readTimeout(45, TimeUnit.SECONDS)
            .writeTimeout(45, TimeUnit.SECONDS)
            .addInterceptor { chain ->
                val original = chain.request()

                val builderReq = original.newBuilder()
                    .addHeader("User-Agent", userAgent)

                // Keep Host header correct when talking to IP.
                val finalReq = if (!effectiveApiHostHeader.isNullOrBlank() && original.url.host == baseHost) {
                    builderReq.header("Host", effectiveApiHostHeader).build()
                } else {
                    builderReq.build()
                }

                chain.proceed(finalReq)
            }

        // Both an IP and an SNI name are needed before the socket factory is swapped.
        if (effectiveApiServerIp.isNullOrBlank() || effectiveSniHost.isNullOrBlank()) {
            // Default certificate + hostname verification for normal path.
            return builder.build()
        }

        // Uses the system trust manager; on any failure the default TLS setup is kept.
        try {
            val tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
            // A null KeyStore makes the factory use the platform's default CA certificates.
            tmf.init(null as KeyStore?)
            val trustManager = tmf.trustManagers[0] as X509TrustManager

            val sslContext = SSLContext.getInstance("TLS")
            sslContext.init(null, tmf.trustManagers, SecureRandom())
            val delegate = sslContext.socketFactory

            // OkHttp needs the trust manager that backs this socket factory.
            builder.sslSocketFactory(
                SniFallbackSocketFactory(delegate, effectiveApiServerIp, effectiveSniHost),
                trustManager,
            )
        } catch (e: Throwable) {
        }

        return builder.build()
    }

    private fun safeHost(url: String): String? {
        return try {
            // URL() needs a scheme; a bare host throws, and that gives null.
            val normalized = url.trim().removeSuffix("/")
            URL(normalized).host
        } catch (e: Throwable) {
            null
        }
    }

}
