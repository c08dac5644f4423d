// Stand-in for the address service that MainActivity's IPv6 check asks (https://api64.ipify.org),
// which no run here reaches. It serves plain HTTP on this machine's loopback: GET / answers 200 with
// the caller's address as plain text, as that service does; any other path is 404 and any other
// method 405. It listens on the IPv4 loopback, or on the address given, such as ::1 for an IPv6
// line. route() sends the app's https requests for a host to it without changing the app's URL: it
// installs, once per JVM, a URL stream handler for https that opens the routed address.
package com.m3u.ipv4vpn.stubs

import com.sun.net.httpserver.HttpServer
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URI
import java.net.URL
import java.net.URLConnection
import java.net.URLStreamHandler

class IpifyStandIn(address: InetAddress = InetAddress.getLoopbackAddress()) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress(address, 0), 0).apply {
        createContext("/") { exchange ->
            val (code, body) = when {
                exchange.requestMethod != "GET" -> 405 to ""
                exchange.requestURI.path != "/" -> 404 to ""
                else -> 200 to exchange.remoteAddress.address.hostAddress
            }
            val bytes = body.toByteArray()
            exchange.responseHeaders.add("Content-Type", "text/plain")
            exchange.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        start()
    }

    /** Its address, e.g. http://127.0.0.1:41234 or http://[0:0:0:0:0:0:0:1]:41234 */
    val url: String get() = URI("http", null, server.address.address.hostAddress, server.address.port, null, null, null).toString()

    override fun close() = server.stop(0)

    private object Https : URLStreamHandler() {
        override fun openConnection(u: URL): URLConnection {
            val target = System.getProperty("stubs.route.${u.host}") ?: throw IOException("no network for ${u.host}")
            return URL(target + u.file).openConnection()
        }
    }

    companion object {
        /** From now on, https://[host]/path opens [target]/path. */
        fun route(host: String, target: String) {
            System.setProperty("stubs.route.$host", target)
            try {
                URL.setURLStreamHandlerFactory { if (it == "https") Https else null }
            } catch (_: Error) {
                // Already installed in this JVM; it reads the route at each request.
            }
        }
    }
}
