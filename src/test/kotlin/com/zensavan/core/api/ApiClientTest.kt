/*
 * Checks that the OkHttp client built by ApiClient for a pinned IP reaches a local HTTPS server by
 * IP while sending the host name both in the Host header and in the TLS server name. The test
 * makes a certificate and installs it as the JVM's default trust store. MockWebServer then serves
 * that certificate through a socket factory that records every SNI name it sees. The assertions
 * read the recorded request and that record.
 */
package com.zensavan.core.api

import java.nio.file.Files
import java.nio.file.Path
import java.net.Socket
import java.security.KeyStore
import javax.net.ssl.SNIHostName
import javax.net.ssl.SNIMatcher
import javax.net.ssl.SNIServerName
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.StandardConstants
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import org.junitpioneer.jupiter.RestoreSystemProperties

class ApiClientTest {
    @TempDir
    lateinit var dir: Path

    /** Server side: records the SNI names that clients send. */
    private class SniRecorder(private val delegate: SSLSocketFactory) : SSLSocketFactory() {
        val names = mutableListOf<String>()
        /**
         * Only the layering overload is built out; the others throw, so the test fails loudly if
         * the server opens sockets any other way.
         */
        override fun createSocket(s: Socket, host: String?, port: Int, autoClose: Boolean): Socket {
            val socket = delegate.createSocket(s, host, port, autoClose) as SSLSocket
            socket.sslParameters = socket.sslParameters.apply {
                sniMatchers = listOf(object : SNIMatcher(StandardConstants.SNI_HOST_NAME) {
                    // Every name received is recorded; add on a list returns true, so the matcher
                    // also accepts each name and the handshake goes on.
                    override fun matches(name: SNIServerName) = names.add(SNIHostName(name.encoded).asciiName)
                })
            }
            return socket
        }
        override fun getDefaultCipherSuites(): Array<String> = delegate.defaultCipherSuites
        override fun getSupportedCipherSuites(): Array<String> = delegate.supportedCipherSuites
        override fun createSocket(host: String, port: Int) = throw UnsupportedOperationException()
        override fun createSocket(host: String, port: Int, local: java.net.InetAddress, localPort: Int) = throw UnsupportedOperationException()
        override fun createSocket(host: java.net.InetAddress, port: Int) = throw UnsupportedOperationException()
        override fun createSocket(host: java.net.InetAddress, port: Int, local: java.net.InetAddress, localPort: Int) = throw UnsupportedOperationException()
    }

    @Test
    @RestoreSystemProperties
    fun `a pinned IP is reached with the host name in the Host header and the SNI`() {
        // Both the host name and the IP are subject names, so the certificate verifies whichever
        // of them the client checks.
        val cert = HeldCertificate.Builder()
            .addSubjectAlternativeName("api.test.local")
            .addSubjectAlternativeName("127.0.0.1")
            .build()
        // ApiClient trusts the platform's store; the test certificate is made that store.
        val trustStore = dir.resolve("trust.p12")
        // load(null, null) starts an empty store, which is filled with the certificate and written
        // to the temporary file.
        KeyStore.getInstance("PKCS12").apply {
            load(null, null)
            setCertificateEntry("test", cert.certificate)
            Files.newOutputStream(trustStore).use { store(it, "changeit".toCharArray()) }
        }
        // These properties are put back after the test by RestoreSystemProperties.
        System.setProperty("javax.net.ssl.trustStore", trustStore.toString())
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit")
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")

        val recorder = SniRecorder(HandshakeCertificates.Builder().heldCertificate(cert).build().sslSocketFactory())
        MockWebServer().use { server ->
            server.useHttps(recorder, false)
            server.protocols = listOf(Protocol.HTTP_1_1)
            server.enqueue(MockResponse().setBody("ok"))
            server.start()
            val baseUrl = "https://127.0.0.1:${server.port}"

            // The arguments are the base URL, user agent, pinned IP and SNI host, the IP matching
            // the URL's host.
            val client = ApiClient.buildOkHttpClient(baseUrl, "UA", "127.0.0.1", "api.test.local")
            val body = client.newCall(Request.Builder().url("$baseUrl/api/v1/info").build()).execute().use { it.body!!.string() }

            assertEquals("ok", body)
            val request = server.takeRequest()
            // The URL holds only the IP, so seeing the host name here shows the client set the
            // Host header itself.
            assertEquals("api.test.local", request.getHeader("Host"))
            assertEquals("UA", request.getHeader("User-Agent"))
            // The server saw exactly one server name, and it is the host name rather than the IP.
            assertEquals(listOf("api.test.local"), recorder.names)
        }
    }
}
