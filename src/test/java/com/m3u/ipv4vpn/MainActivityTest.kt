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
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = app.getSharedPreferences("ipv4_prefs", Context.MODE_PRIVATE)
    private val ipify = IpifyStandIn()

    @Before
    fun routeIpify() = IpifyStandIn.route("api64.ipify.org", ipify.url)

    @After
    fun stopIpify() = ipify.close()

    private fun open(intent: Intent = Intent(app, MainActivity::class.java)): MainActivity =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()

    private fun Activity.text(id: Int) = findViewById<TextView>(id)!!.text.toString()
    private fun Activity.button(id: Int) = findViewById<Button>(id)!!
    private fun Button.color() = (background as ColorDrawable).color

    /** Waits for the IPv6 check's thread to report to the screen. */
    private fun awaitStatus(activity: Activity, expected: String) {
        repeat(400) {
            shadowOf(Looper.getMainLooper()).idle()
            if (activity.text(R.id.txtStatus) == expected) return
            Thread.sleep(25)
        }
        assertEquals(expected, activity.text(R.id.txtStatus))
    }

    @Test
    fun job1_opensWithSavedOrDefaultDnsAndButtonsByRunningFlag() {
        assertTrue(app is MyApp)
        open().run {
            assertEquals("8.8.8.8", text(R.id.edtDns1))
            assertEquals("8.8.4.4", text(R.id.edtDns2))
            assertTrue(text(R.id.txtStatus).startsWith("Desconectado"))
            assertTrue(button(R.id.btnActivate).isEnabled)
            assertEquals(Color.parseColor("#388E3C"), button(R.id.btnActivate).color())
            assertFalse(button(R.id.btnDisconnect).isEnabled)
        }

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
}
