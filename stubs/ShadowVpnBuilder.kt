// Stand-in for the tunnel device: a Robolectric shadow of android.net.VpnService.Builder, registered
// for every test and for the launcher in src/test/resources/robolectric.properties. The platform's
// builder needs Android's InetAddress.parseNumericAddress, which the desktop JVM lacks, and a kernel
// tun device. This one checks its arguments as the platform's builder does, keeps them for the tests,
// and establish() hands out a real ParcelFileDescriptor (one end of a pipe) in place of the tun
// device when the app holds VPN consent, and null when it does not.
package com.m3u.ipv4vpn.stubs

import android.net.VpnService
import android.os.ParcelFileDescriptor
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import java.net.Inet4Address
import java.net.InetAddress

@Implements(VpnService.Builder::class)
class ShadowVpnBuilder {
    @RealObject
    private lateinit var realBuilder: VpnService.Builder

    // Private setters, so that no setSession(String) or setMtu(int) stands beside the shadow methods.
    var session: String? = null
        private set
    var mtu = 0
        private set
    val addresses = mutableListOf<String>()
    val dnsServers = mutableListOf<String>()
    val routes = mutableListOf<String>()
    /** What establish() handed out. */
    var tunnel: ParcelFileDescriptor? = null
        private set

    @Implementation
    fun setSession(session: String): VpnService.Builder {
        this.session = session
        return realBuilder
    }

    @Implementation
    fun setMtu(mtu: Int): VpnService.Builder {
        require(mtu > 0) { "Bad mtu" }
        this.mtu = mtu
        return realBuilder
    }

    @Implementation
    fun addAddress(address: String, prefixLength: Int): VpnService.Builder {
        require(!parse(address, prefixLength).isAnyLocalAddress) { "Bad address" }
        addresses += "$address/$prefixLength"
        return realBuilder
    }

    @Implementation
    fun addDnsServer(address: String): VpnService.Builder {
        val inet = parse(address, 0)
        require(!inet.isAnyLocalAddress) { "Bad address" }
        dnsServers += address
        return realBuilder
    }

    @Implementation
    fun addRoute(address: String, prefixLength: Int): VpnService.Builder {
        parse(address, prefixLength)
        routes += "$address/$prefixLength"
        return realBuilder
    }

    @Implementation
    fun establish(): ParcelFileDescriptor? {
        latest = this
        if (VpnService.prepare(RuntimeEnvironment.getApplication()) != null) return null
        tunnel = ParcelFileDescriptor.createPipe().let { it[1].close(); it[0] }
        return tunnel
    }

    companion object {
        /** The builder that last asked for an interface. */
        @JvmStatic
        var latest: ShadowVpnBuilder? = null

        /** A numeric IPv4 or IPv6 address, not loopback, with a prefix length in its family's range. */
        private fun parse(address: String, prefixLength: Int): InetAddress {
            val quads = address.split('.')
            val numeric = if (':' in address) address.all { it in "0123456789abcdefABCDEF:." }
            else quads.size == 4 && quads.all { it.length in 1..3 && it.all(Char::isDigit) && it.toInt() <= 255 }
            // Only numeric text reaches getByName, so it parses and never looks a name up.
            val inet = if (numeric) runCatching { InetAddress.getByName(address) }.getOrNull() else null
            require(inet != null && !inet.isLoopbackAddress) { "Bad address" }
            require(prefixLength in 0..(if (inet is Inet4Address) 32 else 128)) { "Bad prefixLength" }
            return inet
        }
    }
}
