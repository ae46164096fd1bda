package com.zensavan.core.vpn

import java.net.URLDecoder
import java.net.URLEncoder

/**
 * VLESS link model.
 * Parses and serializes vless:// URIs.
 */
data class VlessLink(
    val uuid: String,
    val host: String,
    val port: Int,
    val params: Map<String, String>,
    val name: String?
) {
    /** Display name, falling back to "host:port" when the link has no name. */
    val location: String get() = name ?: "$host:$port"

    companion object {
        /**
         * Parses a vless:// link.
         * Format: vless://uuid@host:port?params#name
         */
        fun parse(link: String): VlessLink? {
            // Spaces and '|' are escaped before splitting, so a name like "My Server" becomes
            // "My%20Server" and decodes back to the original.
            val fixedLink = fixIllegalUrl(link.trimStart())
            if (!fixedLink.startsWith("vless://", ignoreCase = true)) return null

            val withoutScheme = fixedLink.substring("vless://".length)
            if (withoutScheme.isEmpty()) return null

            val name: String?
            val mainPart: String

            if (withoutScheme.contains("#")) {
                val split = withoutScheme.split("#", limit = 2)
                mainPart = split[0]
                // A fragment with a malformed percent escape makes the whole parse return null,
                // rather than just dropping the name.
                name = split.getOrNull(1)?.let { it.decodeUriComponent() ?: return null }
            } else {
                mainPart = withoutScheme
                name = null
            }

            val atSplit = mainPart.split("@", limit = 2)
            // Without '@' there is no uuid part, so the link is rejected.
            if (atSplit.size != 2) return null

            val uuid = atSplit[0]
            val afterAt = atSplit[1]

            val hostPort = afterAt.substringBefore("?")
            val paramPart = afterAt.substringAfter("?", "").substringBefore("#")

            val host: String
            val port: Int
            // For "[::1]:443" the host is "::1" and the port is 443. A missing or non-numeric port
            // gives null.
            if (hostPort.startsWith("[") && hostPort.contains("]")) {
                // IPv6
                val end = hostPort.indexOf(']')
                host = hostPort.substring(1, end)
                val pStr = hostPort.substring(end + 1).removePrefix(":")
                port = pStr.toIntOrNull() ?: return null
            } else {
                if (!hostPort.contains(":")) return null
                // The last colon splits host from port, so "example.com:8443" gives port 8443.
                val lastColon = hostPort.lastIndexOf(':')
                host = hostPort.substring(0, lastColon)
                port = hostPort.substring(lastColon + 1).toIntOrNull() ?: return null
            }

            // Pairs without '=' are dropped. A value with a bad escape fails the whole parse. For
            // duplicate keys, toMap keeps the last value.
            val params = paramPart.split("&").filter { it.contains("=") }.mapNotNull {
                val kv = it.split("=", limit = 2)
                kv.getOrNull(1)?.let { value -> kv[0] to (value.decodeUriComponent() ?: return null) }
            }.toMap()

            return VlessLink(uuid, host, port, params, name)
        }

        fun fixIllegalUrl(str: String): String {
            return str.replace(" ", "%20").replace("|", "%7C")
        }

        // Literal '+' is kept as '+' instead of being decoded to a space; a malformed escape gives null.
        private fun String.decodeUriComponent(): String? {
            return runCatching { URLDecoder.decode(replace("+", "%2B"), Charsets.UTF_8.name()) }.getOrNull()
        }
    }

    /** Serializes back to a vless:// URI. */
    fun toUri(): String {
        // Any host containing ':' is taken as IPv6 and wrapped in brackets again.
        val hostPort = if (host.contains(":")) "[$host]:$port" else "$host:$port"
        val baseParams = listOf(
            "type" to (params["type"] ?: "tcp"),
            "security" to (params["security"] ?: "none"),
            "encryption" to (params["encryption"] ?: "none")
        )
        val allParams = baseParams + params.entries.filter { it.key !in setOf("type", "security", "encryption") }.map { it.key to it.value }
        // Entries with blank values are left out, including an explicitly empty type, security or
        // encryption.
        val queryStr = allParams.filter { it.second.isNotBlank() }.joinToString("&") { "${it.first}=${it.second.encodeUriComponent()}" }
        val fragment = name?.encodeUriComponent() ?: ""
        return "vless://${uuid.encodeUriComponent()}@$hostPort?$queryStr#$fragment"
    }

    private fun String.encodeUriComponent(): String {
        // URLEncoder writes spaces as '+', so they become %20. A literal '+' is already %2B, and
        // parse reads both back correctly.
        return URLEncoder.encode(this, Charsets.UTF_8.name()).replace("+", "%20")
    }
}
