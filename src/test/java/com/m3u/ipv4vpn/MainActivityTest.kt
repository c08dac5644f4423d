/*
 * Runs MainActivity under Robolectric and checks its DNS fields, button states and colours, the
 * consent-then-start flow, the stop flow, the auto-start launch and the IPv6 status text. The IPv6
 * check reports from its own thread, so tests that read its text poll with awaitStatus. Each test
 * gets a new IpifyStandIn on ::1, which answers with an IPv6 caller address. @Before routes the
 * app's https host to it and @After closes it. Consent is absent unless a test sets
 * ShadowVpnService's prepare result to null, and its absence makes the click ask for it.
 */
package com.m3u.ipv4vpn

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.m3u.ipv4vpn.stubs.IpifyStandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService
import java.net.InetAddress
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = app.getSharedPreferences("ipv4_prefs", Context.MODE_PRIVATE)
    /**
     * Bound to ::1, so the address it returns to the app is IPv6; JUnit builds a new instance, and
     * so a new server, for each test.
     */
    private val ipify = IpifyStandIn(InetAddress.getByName("::1"))

    @Before
    fun routeIpify() = IpifyStandIn.route("api64.ipify.org", ipify.url)

    @After
    fun stopIpify() = ipify.close()

    /**
     * setup() takes the activity through create, start and resume, so the IPv6 check has already
     * begun when this returns.
     */
    private fun open(intent: Intent = Intent(app, MainActivity::class.java)): MainActivity =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()

    private fun Activity.text(id: Int) = findViewById<TextView>(id)!!.text.toString()
    private fun Activity.button(id: Int) = findViewById<Button>(id)!!
    /**
     * Only works while the button's background is a plain ColorDrawable.
     */
    private fun Button.color() = (background as ColorDrawable).color

    /** Waits for the IPv6 check's thread to report to the screen. */
    private fun awaitStatus(activity: Activity, expected: String) {
        // Up to 400 rounds of 25 ms, about 10 s; each idle runs whatever the check's thread has
        // posted to the main looper.
        repeat(400) {
            shadowOf(Looper.getMainLooper()).idle()
            if (activity.text(R.id.txtStatus) == expected) return
            Thread.sleep(25)
        }
        // Fails with the actual status text if it never matched.
        assertEquals(expected, activity.text(R.id.txtStatus))
    }

    @Test
    fun opensWithSavedOrDefaultDnsAndButtonsByRunningFlag() {
        // Shows that the manifest's application class is the one in use.
        assertTrue(app is MyApp)
        open().run {
            assertEquals("8.8.8.8", text(R.id.edtDns1))
            assertEquals("8.8.4.4", text(R.id.edtDns2))
            assertTrue(text(R.id.txtStatus).startsWith("Desconectado"))
            assertTrue(button(R.id.btnActivate).isEnabled)
            assertEquals(Color.parseColor("#388E3C"), button(R.id.btnActivate).color())
            assertFalse(button(R.id.btnDisconnect).isEnabled)
        }

        // Committed before opening, so onCreate reads these values.
        prefs.edit().putString("pref_dns1", "1.1.1.1").putString("pref_dns2", "9.9.9.9")
            .putBoolean("pref_running", true).commit()
        open().run {
            assertEquals("1.1.1.1", text(R.id.edtDns1))
            assertEquals("9.9.9.9", text(R.id.edtDns2))
            assertTrue(text(R.id.txtStatus).startsWith("Conectado"))
            assertFalse(button(R.id.btnActivate).isEnabled)
            assertTrue(button(R.id.btnDisconnect).isEnabled)
            assertEquals(Color.parseColor("#D32F2F"), button(R.id.btnDisconnect).color())
        }
    }

    private fun idleFor(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    @Test
    fun switchOnSavesDnsAsksConsentThenStartsTheServiceAndCloses() {
        val activity = open()
        // Surrounding spaces are trimmed, and a blank field is saved as the default 8.8.4.4.
        activity.findViewById<EditText>(R.id.edtDns1)!!.setText(" 1.1.1.1 ")
        activity.findViewById<EditText>(R.id.edtDns2)!!.setText("  ")
        activity.button(R.id.btnActivate).performClick()
        assertEquals("1.1.1.1", prefs.getString("pref_dns1", null))
        assertEquals("8.8.4.4", prefs.getString("pref_dns2", null))
        assertTrue(prefs.getBoolean("pref_autostart", false))
        // The click saves settings and turns autostart on, then asks for consent with request code
        // 100 and does not start the service yet.
        val consent = shadowOf(activity).nextStartedActivityForResult
        assertEquals(100, consent.requestCode)
        assertNull(shadowOf(app).nextStartedService)

        // Consent granted: START_VPN goes out, pref_running is set, and the screen finishes 800 ms
        // later (not at 799 ms, at 800 ms).
        shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_OK, null)
        val service = shadowOf(app).nextStartedService
        assertEquals(MyVpnService::class.java.name, service.component!!.className)
        assertEquals("START_VPN", service.action)
        assertTrue(prefs.getBoolean("pref_running", false))
        idleFor(799)
        assertFalse(activity.isFinishing)
        idleFor(1)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun refusedConsentStartsNothing() {
        val activity = open()
        // Waiting first lets the check's report land before the click, so it cannot overwrite the
        // refusal text afterwards.
        awaitStatus(activity, "Desconectado — IPv6 ativo")
        activity.button(R.id.btnActivate).performClick()
        val consent = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_CANCELED, null)
        assertEquals("Permissão para VPN não concedida", activity.text(R.id.txtStatus))
        assertNull(shadowOf(app).nextStartedService)
        assertFalse(prefs.getBoolean("pref_running", false))
    }

    @Test
    fun withConsentHeldTheClickStartsTheServiceDirectly() {
        // With consent held, the click starts the service with no consent request.
        ShadowVpnService.setPrepareResult(null)
        val activity = open()
        activity.button(R.id.btnActivate).performClick()
        assertNull(shadowOf(activity).nextStartedActivityForResult)
        assertEquals("START_VPN", shadowOf(app).nextStartedService.action)
    }

    @Test
    fun switchOffSendsStopAndClearsTheFlags() {
        // Both flags start true; the disconnect click must send STOP_VPN, clear both flags and
        // swap which button is enabled.
        prefs.edit().putBoolean("pref_running", true).putBoolean("pref_autostart", true).commit()
        val activity = open()
        activity.button(R.id.btnDisconnect).performClick()
        val service = shadowOf(app).nextStartedService
        assertEquals(MyVpnService::class.java.name, service.component!!.className)
        assertEquals("STOP_VPN", service.action)
        assertFalse(prefs.getBoolean("pref_autostart", true))
        assertFalse(prefs.getBoolean("pref_running", true))
        assertEquals("Desconectado", activity.text(R.id.txtStatus))
        assertTrue(activity.button(R.id.btnActivate).isEnabled)
        assertFalse(activity.button(R.id.btnDisconnect).isEnabled)
    }

    @Test
    fun ipv6CheckReadsTheAddressService() {
        awaitStatus(open(), "Desconectado — IPv6 ativo")
        prefs.edit().putBoolean("pref_running", true).commit()
        // The same IPv6 answer reads differently once pref_running is true.
        awaitStatus(open(), "Conectado — IPv6 detectado")
    }

    @Test
    fun ipv6CheckReportsNotDetectedOnAnIpv4AnswerAnErrorStatusOrNoServer() {
        // A default IpifyStandIn listens on the IPv4 loopback, so the caller address it returns is
        // IPv4.
        IpifyStandIn().use { ipv4 ->
            IpifyStandIn.route("api64.ipify.org", ipv4.url)
            awaitStatus(open(), "Desconectado — IPv6 não detectado")
        }
        val url = ipify.url
        // Any path other than / gets a 404.
        IpifyStandIn.route("api64.ipify.org", "$url/missing")
        awaitStatus(open(), "Desconectado — IPv6 não detectado")

        // The route still points at a closed server, so the connection fails; all three cases give
        // the same text.
        ipify.close()
        IpifyStandIn.route("api64.ipify.org", url)
        awaitStatus(open(), "Desconectado — IPv6 não detectado")
    }

    @Test
    fun autoStartLaunchPressesActivateAfter500ms() {
        // The extra makes the screen press Activate 500 ms after launch, which here shows up as
        // the consent request.
        val autoStart = Intent(app, MainActivity::class.java).putExtra("autoStart", true)
        val activity = open(autoStart)
        idleFor(400) // setup() has already moved the clock on a little
        assertNull(shadowOf(activity).nextStartedActivityForResult)
        idleFor(100)
        assertEquals(100, shadowOf(activity).nextStartedActivityForResult.requestCode)

        // With autostart off, the extra is ignored, even after 1 s.
        prefs.edit().putBoolean("pref_autostart", false).commit()
        val off = open(autoStart)
        idleFor(1000)
        assertNull(shadowOf(off).nextStartedActivityForResult)
    }
}
