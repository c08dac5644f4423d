/*
 * Checks MyApp's crash handler and the notice it leaves. After onCreate, an uncaught exception on
 * any thread is saved to crash_log in ipv4_prefs as "<digits>: <class>: <message or 'no message'>"
 * followed by the stack trace, and then passed to the handler that was the default before
 * onCreate. The next MainActivity then shows a crash notice in place of its usual status.
 */
package com.m3u.ipv4vpn

import android.content.Context
import android.os.Looper
import android.widget.TextView
import com.m3u.ipv4vpn.stubs.IpifyStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MyAppTest {
    private val app = RuntimeEnvironment.getApplication() as MyApp
    private val prefs = app.getSharedPreferences("ipv4_prefs", Context.MODE_PRIVATE)

    /**
     * The uncaught-exception handler runs on the dying thread before it ends, so after join() the
     * log has been written.
     */
    private fun crashIn(thread: Thread): String {
        thread.start()
        thread.join()
        return prefs.getString("crash_log", null)!!
    }

    @Test
    fun anUncaughtExceptionIsSavedHandedOnAndShownByTheNextScreen() {
        // Restored in finally, so the app's handler does not reach other tests running in the same
        // JVM.
        val original = Thread.getDefaultUncaughtExceptionHandler()
        val handedOn = mutableListOf<Throwable>()
        try {
            // The handler that was there before the app, as the platform's is when the process starts.
            Thread.setDefaultUncaughtExceptionHandler { _, e -> handedOn += e }
            // Runs onCreate again after the prior handler is set, so that one is the handler the
            // app hands on to.
            app.onCreate()

            val boom = IllegalStateException("boom")
            val log = crashIn(Thread { throw boom })
            assertTrue(log, log.matches(Regex("\\d+: java\\.lang\\.IllegalStateException: boom\n" +
                "java\\.lang\\.IllegalStateException: boom\n\\s+at .*", RegexOption.DOT_MATCHES_ALL)))
            // The same exception object is passed on, exactly once.
            assertEquals(listOf<Throwable>(boom), handedOn)

            // An exception with a null message is saved as "no message".
            val quiet = crashIn(Thread { throw UnsupportedOperationException() })
            assertTrue(quiet, quiet.matches(Regex("\\d+: java\\.lang\\.UnsupportedOperationException: no message\n.*", RegexOption.DOT_MATCHES_ALL)))
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(original)
        }

        IpifyStandIn().use { ipify ->
            IpifyStandIn.route("api64.ipify.org", ipify.url)
            val status = Robolectric.buildActivity(MainActivity::class.java).setup().get().findViewById<TextView>(R.id.txtStatus)!!
            // It stays while the VPN is not running, also once the IPv6 check has reported.
            repeat(40) {
                shadowOf(Looper.getMainLooper()).idle()
                assertEquals("Último crash salvo — abra relatório", status.text.toString())
                Thread.sleep(25)
            }
        }
    }
}
