/*
 * Runs the boot receiver under Robolectric and checks what it starts, posts and schedules for each
 * case: VPN consent held or not, which boot action arrived, whether the screen can be opened and
 * whether autostart is off. Tests send intents through broadcast() and then read the shadows of
 * the application, AlarmManager and NotificationManager. Retries are alarms carrying retry_index,
 * and the tests chain them by firing the single pending alarm. Tests that leave pref_autostart
 * unset expect the receiver to act, so an unset value counts as on.
 */
package com.m3u.ipv4vpn

import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.os.Looper
import com.m3u.ipv4vpn.stubs.IpifyStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService
import kotlin.math.abs

@RunWith(RobolectricTestRunner::class)
class BootReceiverTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The prefs file the app reads; tests write pref_autostart here and read last_status back.
     */
    private val prefs = app.getSharedPreferences("ipv4_prefs", Context.MODE_PRIVATE)
    /**
     * scheduledAlarms lists the pending alarms, and fireAlarm delivers one as if its time had
     * come.
     */
    private val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
    private val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))

    /**
     * Sending only queues the broadcast on the main looper; idle() runs the receiver, so the
     * asserts that follow see its effects.
     */
    private fun broadcast(intent: Intent) {
        app.sendBroadcast(intent)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Addressed to the receiver by class, so only it gets the retry; retry(3) is one past the last
     * retry the receiver schedules.
     */
    private fun retry(index: Int) =
        Intent("com.m3u.ipv4vpn.ACTION_RETRY_OPEN_APP").setClass(app, BootReceiver::class.java).putExtra("retry_index", index)

    /**
     * FLAG_ACTIVITY_NEW_TASK is required for an activity started from a non-activity context such
     * as a receiver.
     */
    private fun assertOpensTheScreenWithAutoStart(intent: Intent?) {
        assertEquals(MainActivity::class.java.name, intent!!.component!!.className)
        assertTrue(intent.getBooleanExtra("autoStart", false))
        assertTrue(intent.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
    }

    /**
     * single() also fails on zero or several pending alarms; the tolerance admits a trigger time
     * strictly between now+ms-1000 and now+ms+1000, e.g. 2001 to 3999 ms ahead for ms = 3000.
     */
    private fun assertOneAlarmIn(ms: Long) {
        val alarm = alarms.scheduledAlarms.single()
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType())
        assertTrue(alarm.isAllowWhileIdle)
        assertTrue(abs(alarm.triggerAtMs - System.currentTimeMillis() - ms) < 1000)
    }

    @Test
    fun bootWithConsentStartsTheServiceAndNothingElse() {
        // A null prepare result means consent is already held, so no consent screen is needed.
        ShadowVpnService.setPrepareResult(null)
        broadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        val service = shadowOf(app).nextStartedService
        assertEquals(MyVpnService::class.java.name, service.component!!.className)
        assertEquals("START_VPN", service.action)
        assertNull(shadowOf(app).nextStartedActivity)
        assertTrue(alarms.scheduledAlarms.isEmpty())
    }

    @Test
    fun bootWithoutConsentOpensTheScreenPostsTheConsentNotificationAndSchedulesRetry1In3s() {
        // Both actions run in one test, so the second pass still finding one alarm and one
        // notification shows that a repeated boot replaces the pending retry and the posted
        // notification instead of adding to them.
        for (action in listOf(Intent.ACTION_BOOT_COMPLETED, "android.intent.action.QUICKBOOT_POWERON")) {
            broadcast(Intent(action))
            assertOpensTheScreenWithAutoStart(shadowOf(app).nextStartedActivity)
            assertOneAlarmIn(3000)
            assertNull(shadowOf(app).nextStartedService)
            // From Android 10 a start from the background can be dropped without an error.
            assertEquals(1, notifications.size())
        }
    }

    @Test
    fun whenTheScreenCannotOpenTheConsentNotificationIsPosted() {
        // Every activity start fails here, the way a start from the background can fail.
        val noActivities = object : ContextWrapper(app) {
            override fun startActivity(intent: Intent?) = throw SecurityException("no activity from the background")
        }
        // Called directly rather than broadcast, so the receiver gets the throwing wrapper as its
        // context.
        BootReceiver().onReceive(noActivities, Intent(Intent.ACTION_BOOT_COMPLETED))
        // The notification's tap intent must open the same screen, with the same extra, that the
        // failed direct start would have.
        val notification = notifications.getNotification(1001)
        assertEquals("ipv4_boot_channel", notification.channelId)
        assertOpensTheScreenWithAutoStart(shadowOf(notification.contentIntent).savedIntent)
        assertOneAlarmIn(3000)
    }

    @Test
    fun lockedBootWithoutConsentOnlySchedulesRetry1() {
        broadcast(Intent(Intent.ACTION_LOCKED_BOOT_COMPLETED))
        assertNull(shadowOf(app).nextStartedActivity)
        assertEquals(0, notifications.size())
        assertOneAlarmIn(3000)
    }

    @Test
    fun theRetryAlarmReopensTheScreenTwiceThenStops() {
        // Retry 1 fires after 3 s and retry 2 after 15 s; after retry 2 nothing more is scheduled.
        broadcast(Intent(Intent.ACTION_LOCKED_BOOT_COMPLETED))
        alarms.fireAlarm(alarms.scheduledAlarms.single())
        shadowOf(Looper.getMainLooper()).idle()
        assertOpensTheScreenWithAutoStart(shadowOf(app).nextStartedActivity)
        assertOneAlarmIn(15000)

        alarms.fireAlarm(alarms.scheduledAlarms.single())
        shadowOf(Looper.getMainLooper()).idle()
        assertOpensTheScreenWithAutoStart(shadowOf(app).nextStartedActivity)
        assertTrue(alarms.scheduledAlarms.isEmpty())

        // Index 3 is past the end, so the receiver neither opens the screen nor schedules
        // anything.
        broadcast(retry(3))
        assertNull(shadowOf(app).nextStartedActivity)
        assertTrue(alarms.scheduledAlarms.isEmpty())
    }

    @Test
    fun anyOtherActionStartsTheServiceOrOpensTheScreenWithoutAlarm() {
        // Addressed by class, so the receiver gets this action without a filter for it; any action
        // other than a boot action takes the same start-or-open choice but schedules no retry.
        val other = Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setClass(app, BootReceiver::class.java)
        broadcast(other)
        assertOpensTheScreenWithAutoStart(shadowOf(app).nextStartedActivity)

        ShadowVpnService.setPrepareResult(null)
        broadcast(other)
        assertEquals("START_VPN", shadowOf(app).nextStartedService.action)
        assertNull(shadowOf(app).nextStartedActivity)
        assertTrue(alarms.scheduledAlarms.isEmpty())
    }

    @Test
    fun autostartOffDoesNothing() {
        // commit() writes synchronously, so the receiver reads false.
        prefs.edit().putBoolean("pref_autostart", false).commit()
        broadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        assertNull(shadowOf(app).nextStartedActivity)
        assertNull(shadowOf(app).nextStartedService)
        assertTrue(alarms.scheduledAlarms.isEmpty())
        // Only the text after the status prefix is checked.
        assertTrue(prefs.getString("last_status", "")!!.endsWith(": BootReceiver: autoStart disabled - nothing to do"))
    }

    @Test
    fun openingTheScreenCancelsBothPendingRetries() {
        broadcast(Intent(Intent.ACTION_LOCKED_BOOT_COMPLETED))
        broadcast(retry(1))
        // Retries 1 and 2 are pending side by side, so alarms for different indexes are distinct.
        assertEquals(2, alarms.scheduledAlarms.size)
        // MainActivity's IPv6 check runs during setup, so its address service is routed first.
        IpifyStandIn().use { ipify ->
            IpifyStandIn.route("api64.ipify.org", ipify.url)
            Robolectric.buildActivity(MainActivity::class.java).setup()
        }
        assertTrue(alarms.scheduledAlarms.isEmpty())
    }
}
