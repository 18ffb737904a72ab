/*
 * Checks whether a local engine endpoint accepts connections by opening one and closing it at
 * once, over a loopback TCP port or a Unix socket path; any exception, including a timeout or a
 * refusal, yields false.
 */
package com.seldaro.ai.engine

import java.net.InetSocketAddress
import java.net.StandardProtocolFamily
import java.net.UnixDomainSocketAddress
import java.net.Socket
import java.nio.channels.SocketChannel

object EngineEndpoints {
    fun tcpPortAcceptsConnections(port: Int, timeoutMillis: Int = 500): Boolean = try {
        Socket().use { socket ->
            socket.connect(InetSocketAddress("127.0.0.1", port), timeoutMillis)
            true
        }
    } catch (_: Exception) {
        false
    }

    /**
     * Unlike the TCP probe, no timeout is set on this connect.
     */
    fun unixSocketAcceptsConnections(path: String): Boolean = try {
        SocketChannel.open(StandardProtocolFamily.UNIX).use { channel ->
            channel.connect(UnixDomainSocketAddress.of(path))
            true
        }
    } catch (_: Exception) {
        false
    }
}
