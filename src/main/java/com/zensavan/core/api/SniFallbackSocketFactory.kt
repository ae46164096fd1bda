/*
 * Wraps another SSL socket factory and, for connections to one pinned IP, replaces the TLS server
 * name with a host name. Every createSocket overload delegates first and then passes the result
 * through withSni together with the target as text; overloads given an InetAddress use its textual
 * address. Cipher suite queries go straight to the delegate.
 */
package com.zensavan.core.api

import java.net.InetAddress
import java.net.Socket
import javax.net.ssl.SNIHostName
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory

/**
 * Hands every call to [delegate]; a TLS socket to [serverIp] gets [sniHost] as its server name
 * (SNI) before the handshake, so the server behind the IP sees the host name it serves.
 */
class SniFallbackSocketFactory(
    private val delegate: SSLSocketFactory,
    private val serverIp: String,
    private val sniHost: String,
) : SSLSocketFactory() {

    override fun getDefaultCipherSuites(): Array<String> = delegate.defaultCipherSuites

    override fun getSupportedCipherSuites(): Array<String> = delegate.supportedCipherSuites

    override fun createSocket(s: Socket, host: String, port: Int, autoClose: Boolean): Socket =
        withSni(delegate.createSocket(s, host, port, autoClose), host)

    override fun createSocket(host: String, port: Int): Socket =
        withSni(delegate.createSocket(host, port), host)

    override fun createSocket(host: String, port: Int, localHost: InetAddress, localPort: Int): Socket =
        withSni(delegate.createSocket(host, port, localHost, localPort), host)

    override fun createSocket(host: InetAddress, port: Int): Socket =
        withSni(delegate.createSocket(host, port), host.hostAddress)

    override fun createSocket(address: InetAddress, port: Int, localAddress: InetAddress, localPort: Int): Socket =
        withSni(delegate.createSocket(address, port, localAddress, localPort), address.hostAddress)

    /**
     * Changes only SSL sockets whose target text equals serverIp exactly, so another spelling of
     * the same address is left alone. The parameters are read, edited and set back because
     * sslParameters returns a copy; the new list replaces any names already there.
     */
    private fun withSni(socket: Socket, host: String): Socket {
        if (socket is SSLSocket && host == serverIp) {
            val params = socket.sslParameters
            params.serverNames = listOf(SNIHostName(sniHost))
            socket.sslParameters = params
        }
        return socket
    }
}
