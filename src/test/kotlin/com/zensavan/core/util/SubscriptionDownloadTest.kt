/*
 * Tests subscription download and decoding against a local MockWebServer and the JDK Base64
 * encoders. The server answers its queued responses in order, so the first request gets the 200
 * body and the second gets the 404.
 */
package com.zensavan.core.util

import java.util.Base64
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class SubscriptionDownloadTest {
    @Test
    fun `getUrlContent gives a 2xx body with the user agent, else null`() {
        MockWebServer().use { server ->
            server.enqueue(MockResponse().setBody("links"))
            // Queued responses are served first-in first-out, so this 404 answers the /gone
            // request and not /sub.
            server.enqueue(MockResponse().setResponseCode(404).setBody("nope"))

            assertEquals("links", HttpUtil.getUrlContent(server.url("/sub").toString(), "UA-1"))
            // takeRequest returns the earliest recorded request, the /sub call, which shows that
            // the second argument is sent as User-Agent.
            assertEquals("UA-1", server.takeRequest().getHeader("User-Agent"))
            assertNull(HttpUtil.getUrlContent(server.url("/gone").toString()))
            // A string that is not a URL never reaches the server and still yields null, not an
            // exception.
            assertNull(HttpUtil.getUrlContent("not a url"))
        }
    }

    @Test
    fun `decode reads standard, URL-safe and unpadded Base64, and passes plain text`() {
        val text = "vless://a@h:1?x=>>>#n?"
        val standard = Base64.getEncoder().encodeToString(text.toByteArray())
        assertEquals(text, Base64Util.decode(standard))
        assertEquals(text, Base64Util.decode(Base64.getUrlEncoder().withoutPadding().encodeToString(text.toByteArray())))
        // Stripping '=' gives standard-alphabet Base64 without padding, a third accepted input
        // form.
        assertEquals(text, Base64Util.decode(standard.trimEnd('=')))
        assertEquals("vless://plain link", Base64Util.decode("vless://plain link"))
        // Null input decodes to an empty string, not to null.
        assertEquals("", Base64Util.decode(null))
    }
}
