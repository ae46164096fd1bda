/*
 * Builds Xray-core JSON config text that captures device traffic through a tun inbound and sends
 * it out through either a VLESS server described by a parsed link or a SOCKS server on localhost.
 * build reads the link's query parameters through the private helpers. Those helpers trim,
 * lowercase and default each value, and build then writes one inbound, a proxy outbound, a
 * blackhole outbound and ordered routing rules. buildSocksOutbound writes the same inbound with a
 * SOCKS outbound and no blackhole. The object keeps no state, so the two builders can be called in
 * any order and each returns compact JSON text.
 */
package com.zensavan.core.vpn

import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/**
 * Builds Xray-core JSON configs (VLESS or local SOCKS outbound) with a tun inbound.
 */
object XrayConfigBuilder {

    /**
     * Looks up each setting under several spellings of its key, where the first non-blank one
     * wins, and falls back to a default where none is set. The resolved values then decide which
     * optional JSON fields and settings blocks are written.
     */
    fun build(vless: VlessLink): String {
        val p = vless.params
        val network = normalizeNetwork(p["type"])
        val security = normalizeSecurity(p["security"])

        val host = firstNotBlank(p, "host")
        // The SNI falls back to the host parameter and then to the server address. With no
        // sni-like key and no host, it becomes vless.host.
        val sni = firstNotBlank(p, "sni", "serverName", "server_name") ?: host ?: vless.host
        val fp = firstNotBlank(p, "fp", "fingerprint") ?: "chrome"
        // pbk and sid default to empty. publicKey is still written for reality, but shortId is
        // written only when non-empty.
        val pbk = firstNotBlank(p, "pbk", "publicKey", "public_key") ?: ""
        val sid = firstNotBlank(p, "sid", "shortId", "short_id") ?: ""
        // Because the default is "/" and firstNotBlank never returns an empty string, spx is never
        // empty here.
        val spx = firstNotBlank(p, "spx", "spiderX") ?: "/"
        val flow = firstNotBlank(p, "flow") ?: ""
        val path = normalizePath(p["path"])
        val serviceName = firstNotBlank(p, "serviceName", "service_name", "sn") ?: ""
        // Falls back to the host parameter and may stay null, in which case grpcSettings gets no
        // authority field.
        val authority = firstNotBlank(p, "authority") ?: host
        // This is null when the key is missing or its value is not one parseBoolean recognises,
        // and then allowInsecure is left out of tlsSettings.
        val allowInsecure = parseBoolean(firstNotBlank(p, "allowInsecure", "insecure"))
        val alpn = parseCsv(p["alpn"])
        // grpc or reality with no alpn given gets h2 and http/1.1. Otherwise the parsed list is
        // used, and if it is empty no alpn array is written. For example, alpn=" h2 , ,http/1.1"
        // gives [h2, http/1.1].
        val tlsAlpn = when {
            network == "grpc" && alpn.isEmpty() -> listOf("h2", "http/1.1")
            security == "reality" && alpn.isEmpty() -> listOf("h2", "http/1.1")
            else -> alpn
        }

        val json = buildJsonObject {
            putJsonObject("log") { put("loglevel", "warning") }
            putJsonArray("inbounds") {
                add(buildJsonObject {
                    // The tun inbound block here is identical to the one in buildSocksOutbound, so
                    // any change must be made in both.
                    put("port", 0)
                    put("protocol", "tun")
                    put("tag", "tun-in")
                    putJsonObject("sniffing") {
                        put("enabled", true)
                        putJsonArray("destOverride") {
                            add(JsonPrimitive("http"))
                            add(JsonPrimitive("tls"))
                            add(JsonPrimitive("quic"))
                        }
                        put("metadataOnly", false)
                    }
                    putJsonObject("settings") {
                        put("name", "zensavan0")
                        put("mtu", 1500)
                        put("autoRoute", true)
                        put("strictRoute", true)
                        put("stack", "system")
                        putJsonArray("address") {
                            add(JsonPrimitive("172.19.0.1/30"))
                            add(JsonPrimitive("fdfe:dcba:9876::1/126"))
                        }
                    }
                })
            }
            // Xray sends traffic that matches no rule to the first outbound, so proxy must stay
            // ahead of block.
            putJsonArray("outbounds") {
                add(buildJsonObject {
                    put("protocol", "vless")
                    put("tag", "proxy")
                    putJsonObject("settings") {
                        putJsonArray("vnext") {
                            add(buildJsonObject {
                                put("address", vless.host)
                                put("port", vless.port)
                                putJsonArray("users") {
                                    add(buildJsonObject {
                                        put("id", vless.uuid)
                                        put("encryption", "none")
                                        // The flow field is written only when the link gives one,
                                        // so an empty flow is never sent.
                                        if (flow.isNotEmpty()) put("flow", flow)
                                    })
                                }
                            })
                        }
                    }
                    putJsonObject("streamSettings") {
                        put("network", network)
                        put("security", security)
                        // Any other network, such as "kcp", gets only its name and no settings
                        // object.
                        when (network) {
                            "ws" -> putJsonObject("wsSettings") {
                                put("path", path)
                                putJsonObject("headers") {
                                    // The headers object is written even when it is empty, because
                                    // Host is added only if the host parameter exists.
                                    if (host != null) put("Host", host)
                                }
                            }
                            "tcp" -> putJsonObject("tcpSettings") {
                                putJsonObject("header") { put("type", "none") }
                            }
                            "grpc" -> putJsonObject("grpcSettings") {
                                put("serviceName", serviceName)
                                put("multiMode", false)
                                if (authority != null) put("authority", authority)
                            }
                        }
                        // A security value other than reality or tls, including the "none"
                        // default, writes no security settings object.
                        when (security) {
                            "reality" -> putJsonObject("realitySettings") {
                                put("fingerprint", fp)
                                put("serverName", sni)
                                put("publicKey", pbk)
                                if (sid.isNotEmpty()) put("shortId", sid)
                                if (spx.isNotEmpty()) put("spiderX", spx)
                                put("show", false)
                                if (tlsAlpn.isNotEmpty()) {
                                    putJsonArray("alpn") {
                                        tlsAlpn.forEach { add(JsonPrimitive(it)) }
                                    }
                                }
                            }
                            "tls" -> putJsonObject("tlsSettings") {
                                put("serverName", sni)
                                put("fingerprint", fp)
                                if (allowInsecure != null) put("allowInsecure", allowInsecure)
                                if (tlsAlpn.isNotEmpty()) {
                                    putJsonArray("alpn") {
                                        tlsAlpn.forEach { add(JsonPrimitive(it)) }
                                    }
                                }
                            }
                        }
                    }
                })
                add(buildJsonObject {
                    put("protocol", "blackhole")
                    put("tag", "block")
                    putJsonObject("settings") { }
                })
            }
            // Rules are checked in order and the first match wins. quic-block must come before
            // udp-proxy, or UDP port 443 would be matched by the general UDP rule and sent to
            // proxy instead of blackhole.
            putJsonObject("routing") {
                put("domainStrategy", "IPOnDemand")
                putJsonArray("rules") {
                    add(buildJsonObject {
                        put("network", "udp")
                        // The port is written as a string.
                        put("port", "443")
                        put("outboundTag", "block")
                        put("ruleTag", "quic-block")
                    })
                    add(buildJsonObject {
                        put("network", "udp")
                        put("outboundTag", "proxy")
                        put("ruleTag", "udp-proxy")
                    })
                    add(buildJsonObject {
                        put("port", "853")
                        put("outboundTag", "proxy")
                        put("ruleTag", "dot-proxy")
                    })
                    add(buildJsonObject {
                        // This domain match depends on the sniffing set up on the inbound to
                        // recover domain names from captured traffic.
                        putJsonArray("domain") { add(JsonPrimitive("domain:dns.google")) }
                        put("outboundTag", "proxy")
                        put("ruleTag", "doh-proxy")
                    })
                    add(buildJsonObject {
                        put("network", "tcp")
                        put("outboundTag", "proxy")
                        put("ruleTag", "tcp-proxy")
                    })
                }
            }
        }
        return json.toString()
    }

    fun buildSocksOutbound(localSocksPort: Int): String {
        val json = buildJsonObject {
            putJsonObject("log") { put("loglevel", "warning") }
            putJsonArray("inbounds") {
                add(buildJsonObject {
                    put("port", 0)
                    put("protocol", "tun")
                    put("tag", "tun-in")
                    putJsonObject("sniffing") {
                        put("enabled", true)
                        putJsonArray("destOverride") {
                            add(JsonPrimitive("http"))
                            add(JsonPrimitive("tls"))
                            add(JsonPrimitive("quic"))
                        }
                        put("metadataOnly", false)
                    }
                    putJsonObject("settings") {
                        put("name", "zensavan0")
                        put("mtu", 1500)
                        put("autoRoute", true)
                        put("strictRoute", true)
                        put("stack", "system")
                        putJsonArray("address") {
                            add(JsonPrimitive("172.19.0.1/30"))
                            add(JsonPrimitive("fdfe:dcba:9876::1/126"))
                        }
                    }
                })
            }
            putJsonArray("outbounds") {
                add(buildJsonObject {
                    put("protocol", "socks")
                    put("tag", "proxy")
                    putJsonObject("settings") {
                        putJsonArray("servers") {
                            add(buildJsonObject {
                                put("address", "127.0.0.1")
                                put("port", localSocksPort)
                            })
                        }
                    }
                })
            }
            // The rules match build's list without quic-block, again matched in order.
            putJsonObject("routing") {
                put("domainStrategy", "IPOnDemand")
                putJsonArray("rules") {
                    add(buildJsonObject {
                        put("network", "udp")
                        put("outboundTag", "proxy")
                        put("ruleTag", "udp-proxy")
                    })
                    add(buildJsonObject {
                        put("port", "853")
                        put("outboundTag", "proxy")
                        put("ruleTag", "dot-proxy")
                    })
                    add(buildJsonObject {
                        putJsonArray("domain") { add(JsonPrimitive("domain:dns.google")) }
                        put("outboundTag", "proxy")
                        put("ruleTag", "doh-proxy")
                    })
                    add(buildJsonObject {
                        put("network", "tcp")
                        put("outboundTag", "proxy")
                        put("ruleTag", "tcp-proxy")
                    })
                }
            }
        }
        return json.toString()
    }

    /**
     * Missing, blank or "tcp" gives "tcp", "gun" becomes "grpc", and anything else is returned
     * trimmed and lowercased, so " WS " gives "ws". In the else branch raw is non-null, because
     * null input matches the first branch.
     */
    private fun normalizeNetwork(raw: String?): String {
        return when (raw?.trim()?.lowercase()) {
            null, "", "tcp" -> "tcp"
            "gun" -> "grpc"
            else -> raw!!.trim().lowercase()
        }
    }

    /**
     * Null or blank becomes "none", and any other value is returned trimmed and lowercased, so "
     * TLS" gives "tls".
     */
    private fun normalizeSecurity(raw: String?): String {
        val value = raw?.trim()?.lowercase()
        return when {
            value.isNullOrEmpty() -> "none"
            else -> value
        }
    }

    /**
     * Blank or missing gives "/", and a leading slash is added when absent, so "ws" becomes "/ws"
     * while "/ws" is kept as it is.
     */
    private fun normalizePath(raw: String?): String {
        val value = raw?.trim().orEmpty()
        if (value.isEmpty()) return "/"
        return if (value.startsWith("/")) value else "/$value"
    }

    /**
     * Splits on commas, trims each part and drops empty ones. Null input gives an empty list, and
     * "a,,b " gives [a, b].
     */
    private fun parseCsv(raw: String?): List<String> {
        return raw?.split(",")
            ?.map { it.trim() }
            ?.filter { it.isNotEmpty() }
            .orEmpty()
    }

    /**
     * Accepts 1/true/yes/on and 0/false/no/off in any case, with surrounding spaces trimmed.
     * Anything else, including null, gives null so the caller can omit the field.
     */
    private fun parseBoolean(raw: String?): Boolean? {
        return when (raw?.trim()?.lowercase()) {
            "1", "true", "yes", "on" -> true
            "0", "false", "no", "off" -> false
            else -> null
        }
    }

    /**
     * The order of the keys sets their priority. Values that are blank after trimming are skipped,
     * so sni="  " with serverName="x" returns "x". Returns null only when no key has a non-blank
     * value.
     */
    private fun firstNotBlank(params: Map<String, String>, vararg keys: String): String? {
        for (key in keys) {
            val value = params[key]?.trim()
            // The returned value is the trimmed one, so callers never see surrounding whitespace.
            if (!value.isNullOrEmpty()) return value
        }
        return null
    }
}
