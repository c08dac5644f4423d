/*
 * Drives MyVpnService through Robolectric's service controller and checks the result in
 * ShadowVpnBuilder and in ipv4_prefs. Consent is held only where a test sets ShadowVpnService's
 * prepare result to null; without it establish() returns null and the service schedules retries.
 * The tests check that retries come after 3, 7, 15, 30 and 60 s, that stopping or destroying the
 * service drops them, and that a new default network restarts the tunnel 2 s later when
 * pref_running is set.
 */
package com.m3u.ipv4vpn

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import com.m3u.ipv4vpn.stubs.ShadowVpnBuilder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowVpnService
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MyVpnServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = app.getSharedPreferences("ipv4_prefs", Context.MODE_PRIVATE)

    private fun intent(action: String) = Intent(app, MyVpnService::class.java).setAction(action)
    /**
     * Creates the service and delivers one START_VPN command with flags 0 and start id 1.
     */
    private fun start() = Robolectric.buildService(MyVpnService::class.java, intent("START_VPN")).create().startCommand(0, 1)
    /**
     * Drops everything up to the first ": ", so tests compare only the message.
     */
    private fun status() = prefs.getString("last_status", "")!!.substringAfter(": ")
    private fun running() = prefs.getBoolean("pref_running", false)
    /**
     * Advances the main looper's clock and runs the tasks that fall due.
     */
    private fun idleFor(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    @Test
    fun startBuildsTheTunnelWithTheDnsServersAndTheIpv6Routes() {
        ShadowVpnService.setPrepareResult(null)
        // An IPv4 and an IPv6 server are both accepted and kept in that order.
        prefs.edit().putString("pref_dns1", "1.1.1.1").putString("pref_dns2", "2606:4700:4700::1111").commit()
        val service = start().get()
        assertNotNull(shadowOf(service).lastForegroundNotification)
        val builder = ShadowVpnBuilder.latest!!
        assertEquals(listOf("10.0.0.2/32"), builder.addresses)
        assertEquals(listOf("1.1.1.1", "2606:4700:4700::1111"), builder.dnsServers)
        // The route list is exact, so no IPv4 route is added; ::/1 and 8000::/1 together cover
        // every IPv6 address.
        assertEquals(listOf("2000::/3", "::/1", "8000::/1"), builder.routes)
        assertTrue(running())
        assertEquals("VPN estabelecida", status())
    }

    @Test
    fun withoutConsentItRetriesAfter3_7_15_30And60sThenWaits() {
        val service = start().get()
        assertNotNull(shadowOf(service).lastForegroundNotification)
        assertFalse(running())
        // For retry #1 the status holds at 2999 ms and changes at 3000 ms, when the retry runs and
        // schedules #2 for 7000 ms.
        for ((i, seconds) in listOf(3, 7, 15, 30, 60).withIndex()) {
            assertEquals("Agendado retry #${i + 1} em ${seconds * 1000}ms", status())
            idleFor(seconds * 1000L - 1)
            assertEquals("Agendado retry #${i + 1} em ${seconds * 1000}ms", status())
            idleFor(1)
        }
        assertEquals("Excedeu tentativas, aguardando intervenção do usuário", status())
        // After the fifth retry the status stays unchanged, even ten minutes later.
        idleFor(600_000)
        assertEquals("Excedeu tentativas, aguardando intervenção do usuário", status())
    }

    @Test
    fun aDnsEntryThatIsNoAddressFailsTheStartAndRetries() {
        ShadowVpnService.setPrepareResult(null)
        // ShadowVpnBuilder accepts only numeric addresses, so this name fails the start,
        // pref_running goes from true to false, and retry #1 is scheduled.
        prefs.edit().putString("pref_dns1", "dns.google").putBoolean("pref_running", true).commit()
        start()
        assertFalse(running())
        assertEquals("Agendado retry #1 em 3000ms", status())
    }

    @Test
    fun noRetryRunsWhileAutostartIsOff() {
        // The retry is still scheduled and announced, but it never runs.
        prefs.edit().putBoolean("pref_autostart", false).commit()
        start()
        idleFor(600_000)
        assertEquals("Agendado retry #1 em 3000ms", status())
    }

    @Test
    fun stopDropsRetriesLeavesTheForegroundAndStopsTheService() {
        val service = start().get()
        prefs.edit().putBoolean("pref_running", true).commit()
        // Delivered as a second command to the same running instance, with start id 2.
        service.onStartCommand(intent("STOP_VPN"), 0, 2)
        assertTrue(shadowOf(service).isForegroundStopped)
        assertTrue(shadowOf(service).isStoppedBySelf)
        assertFalse(running())
        // The status stays unchanged, so the retry the failed start had scheduled was dropped.
        idleFor(600_000)
        assertEquals("VPN parada pelo stopVpn()", status())
    }

    @Test
    fun aServiceDestroyedWithoutStopDropsItsRetriesClosesTheTunnelAndClearsTheFlag() {
        // A retry pending at destroy never runs.
        start().destroy()
        idleFor(600_000)
        assertEquals("Service destroyed", status())

        ShadowVpnService.setPrepareResult(null)
        start().destroy()
        // The tunnel is the read end of a pipe, so an invalid descriptor means the service closed
        // it.
        assertFalse(ShadowVpnBuilder.latest!!.tunnel!!.fileDescriptor.valid())
        assertFalse(running())
    }

    @Test
    fun aNewDefaultNetworkRestartsTheTunnelAfter2sOnlyWhenItShouldRun() {
        ShadowVpnService.setPrepareResult(null)
        // Only created, with no start command; creation alone registers the one network callback.
        Robolectric.buildService(MyVpnService::class.java).create()
        val callback = shadowOf(app.getSystemService(ConnectivityManager::class.java)).networkCallbacks.single()

        // pref_running is false, so even ten seconds later nothing restarts.
        callback.onAvailable(ShadowNetwork.newInstance(1))
        idleFor(10_000)
        assertEquals("Service created", status())

        prefs.edit().putBoolean("pref_running", true).commit()
        callback.onAvailable(ShadowNetwork.newInstance(1))
        // The restart comes exactly 2000 ms after the new network: not at 1999 ms, but at 2000 ms.
        idleFor(1999)
        assertEquals("Service created", status())
        idleFor(1)
        assertEquals("VPN estabelecida", status())
    }
}
