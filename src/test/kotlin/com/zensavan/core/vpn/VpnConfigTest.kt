/*
 * Tests VlessLink parsing and URI output, and the Xray JSON that XrayConfigBuilder builds from a
 * parsed link. The outbound and at helpers pull the first outbound out of the generated config, so
 * each assertion compares a plain string.
 */
package com.zensavan.core.vpn

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class VpnConfigTest {
    @Test
    fun `parse reads IPv6, name, params and an upper-case scheme`() {
        // Leading spaces and an upper-case scheme are accepted, and brackets are stripped from the
        // IPv6 host. Percent escapes are decoded, but '+' stays literal ("/a+b"). The valueless
        // "flag" key is dropped from params.
        val link = VlessLink.parse("  VLESS://uid@[2001:db8::1]:8443?type=ws&path=%2Fa+b&flag#My%20Node")!!
        assertEquals("uid", link.uuid)
        assertEquals("2001:db8::1", link.host)
        assertEquals(8443, link.port)
        assertEquals(mapOf("type" to "ws", "path" to "/a+b"), link.params)
        assertEquals("My Node", link.name)

        // location joins host and port with a colon.
        assertEquals("h:443", VlessLink.parse("vless://u@h:443")!!.location)
        // The rejected inputs are a wrong scheme, an empty link, no user part, no port, a
        // non-numeric port, a bare '%' in the name and an invalid escape in the query. The second
        // argument labels the failing input.
        for (bad in listOf("vmess://u@h:1", "vless://", "vless://h:1", "vless://u@h", "vless://u@h:port", "vless://u@h:1#Speed 100%", "vless://u@h:1?path=%zz")) {
            assertNull(VlessLink.parse(bad), bad)
        }
    }

    @Test
    fun `toUri round-trips through parse`() {
        val link = VlessLink("0b5e-11", "2001:db8::1", 443, mapOf("sni" to "a b", "security" to "tls", "alpn" to "h2,http/1.1"), "Node #1")
        // parse adds type=tcp and encryption=none when they are absent, so the expected link gains
        // both. Spaces, '#' and the IPv6 host survive the round trip.
        assertEquals(link.copy(params = link.params + ("type" to "tcp") + ("encryption" to "none")), VlessLink.parse(link.toUri()))
    }

    private fun outbound(config: String): JsonObject =
        Json.parseToJsonElement(config).jsonObject["outbounds"]!!.jsonArray[0].jsonObject

    private fun JsonObject.at(vararg path: String): String {
        var node: JsonElement = this
        for (key in path) node = node.jsonObject[key]!!
        // Primitives yield their unquoted content, so a boolean reads as "true". Objects and
        // arrays fall back to their JSON text.
        return (node as? JsonPrimitive)?.content ?: node.toString()
    }

    @Test
    fun `build writes reality over tcp, tls over ws and grpc, none without security`() {
        val reality = outbound(XrayConfigBuilder.build(VlessLink.parse("vless://id@1.2.3.4:443?security=reality&pbk=KEY&sid=ab&flow=xtls-rprx-vision#R")!!))
        assertEquals("1.2.3.4", reality["settings"]!!.jsonObject["vnext"]!!.jsonArray[0].jsonObject.at("address"))
        assertEquals("tcp", reality.at("streamSettings", "network"))
        assertEquals("KEY", reality.at("streamSettings", "realitySettings", "publicKey"))
        // With no sni param, the reality serverName falls back to the server address.
        assertEquals("1.2.3.4", reality.at("streamSettings", "realitySettings", "serverName"))

        val ws = outbound(XrayConfigBuilder.build(VlessLink.parse("vless://id@h:443?type=ws&security=tls&host=cdn.example&path=ws&allowInsecure=1")!!))
        // A path without a leading slash is given one.
        assertEquals("/ws", ws.at("streamSettings", "wsSettings", "path"))
        assertEquals("cdn.example", ws.at("streamSettings", "wsSettings", "headers", "Host"))
        // With no sni, the TLS serverName is taken from the host param.
        assertEquals("cdn.example", ws.at("streamSettings", "tlsSettings", "serverName"))
        assertEquals("true", ws.at("streamSettings", "tlsSettings", "allowInsecure"))

        // The link type "gun" is written as network "grpc".
        val grpc = outbound(XrayConfigBuilder.build(VlessLink.parse("vless://id@h:443?type=gun&security=tls&serviceName=svc")!!))
        assertEquals("grpc", grpc.at("streamSettings", "network"))
        assertEquals("svc", grpc.at("streamSettings", "grpcSettings", "serviceName"))
        // Without an alpn param, TLS gets h2 and http/1.1.
        assertEquals("[\"h2\",\"http/1.1\"]", grpc.at("streamSettings", "tlsSettings", "alpn"))

        val plain = outbound(XrayConfigBuilder.build(VlessLink.parse("vless://id@h:80?type=tcp")!!))
        // Without security, the stream settings hold only tcp with security "none" and header type
        // "none". No tls or reality block is written.
        assertEquals("{\"network\":\"tcp\",\"security\":\"none\",\"tcpSettings\":{\"header\":{\"type\":\"none\"}}}", plain["streamSettings"].toString())
    }

    @Test
    fun `buildSocksOutbound points the proxy at the local SOCKS port`() {
        val socks = outbound(XrayConfigBuilder.buildSocksOutbound(10808))
        assertEquals("socks", socks.at("protocol"))
        // The SOCKS server address is loopback, with the port passed in.
        assertEquals("{\"address\":\"127.0.0.1\",\"port\":10808}", socks["settings"]!!.jsonObject["servers"]!!.jsonArray[0].toString())
    }
}
