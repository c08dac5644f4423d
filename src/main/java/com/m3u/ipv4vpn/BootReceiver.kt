/*
 * Starts a VPN service after the device boots when a preference allows it. If the system still
 * needs the user's VPN consent, it opens the main activity or posts a notification, then schedules
 * retries with alarms. onReceive sends boot actions to handleBoot, the retry action to handleRetry
 * and anything else to tryLaunchActivityOrService. Retries carry a 1-based index in both an extra
 * and the PendingIntent request code, so scheduleRetry and cancelScheduledRetries must build
 * matching intents. Steps record a timestamped message under one preference key, and each write
 * replaces the previous one.
 */
package com.m3u.ipv4vpn

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.VpnService
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat

/**
 * BootReceiver:
 * - Reage a BOOT_COMPLETED / QUICKBOOT / LOCKED_BOOT se pref_autostart habilitado
 * - Se VpnService.prepare == null inicia MyVpnService (ação START_VPN)
 * - Se prepare != null, tenta abrir a Activity ou mostra notificação, e agenda retries via alarme
 * - Escreve "last_status" em SharedPreferences para diagnóstico
 */
class BootReceiver : BroadcastReceiver() {

    companion object {
        private const val TAG = "BootReceiver"
        private const val ACTION_RETRY = "com.m3u.ipv4vpn.ACTION_RETRY_OPEN_APP"
        private const val PREFS = "ipv4_prefs"
        private const val KEY_AUTOSTART = "pref_autostart"
        private const val NOTIF_CHANNEL_BOOT = "ipv4_boot_channel"
        private const val NOTIF_ID_CONSENT = 1001
        private const val LOCKED_BOOT_ACTION = "android.intent.action.LOCKED_BOOT_COMPLETED"
        /**
         * Indexed by retry index: retry 1 waits 3000 ms and retry 2 waits 15000 ms; an index past
         * the end uses the last entry.
         */
        private val RETRY_DELAYS = longArrayOf(0L, 3000L, 15000L) // immediate, 3s, 15s
        /**
         * Retry indexes run from 1 to this value; handleRetry ignores any higher index and stops
         * scheduling at it.
         */
        private const val MAX_RETRIES = 2
    }

    override fun onReceive(context: Context, intent: Intent?) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // Defaults to true when the preference was never written, so a fresh install acts on boot.
        val autoStart = prefs.getBoolean(KEY_AUTOSTART, true)
        if (!autoStart) {
            writeLastStatus(context, "BootReceiver: autoStart disabled - nothing to do")
            return
        }

        // A missing intent or action becomes the text "null", which matches no branch and falls
        // through to the fallback launch.
        val action = intent?.action ?: "null"
        
        writeLastStatus(context, "BootReceiver onReceive action=$action")

        when (action) {
            Intent.ACTION_BOOT_COMPLETED, "android.intent.action.QUICKBOOT_POWERON" -> {
                handleBoot(context, isLockedBoot = false)
                return
            }
            LOCKED_BOOT_ACTION -> {
                handleBoot(context, isLockedBoot = true)
                return
            }
            ACTION_RETRY -> {
                // A retry intent without the extra is treated as the first retry.
                val retryIndex = intent?.getIntExtra("retry_index", 1) ?: 1
                handleRetry(context, retryIndex)
                return
            }
        }

        // fallback
        tryLaunchActivityOrService(context)
    }

    private fun handleBoot(context: Context, isLockedBoot: Boolean) {
        writeLastStatus(context, "handleBoot(isLockedBoot=$isLockedBoot) - checking VPN prepare()")
        try {
            // prepare returns null only when consent is already granted; otherwise it returns the
            // consent intent. An exception is logged and the code falls through to the consent
            // path below.
            val prep = VpnService.prepare(context)
            if (prep == null) {
                writeLastStatus(context, "handleBoot: VPN already prepared -> starting service")
                startVpnService(context)
                return
            } else {
                writeLastStatus(context, "handleBoot: VPN prepare() requires user consent")
            }
        } catch (t: Exception) {
            writeLastStatus(context, "handleBoot: exception on prepare(): ${t.message}")
        }

        // On a locked boot no activity or notification is tried here; the retry alarm 3 s later
        // runs the activity-or-notification path through handleRetry.
        if (isLockedBoot) {
            writeLastStatus(context, "handleBoot: locked boot - scheduling retry")
            scheduleRetry(context, 1)
            return
        }

        val started = tryStartActivityToRequestVpn(context)
        if (!started) {
            writeLastStatus(context, "handleBoot: couldn't start Activity -> showing consent notification")
            showConsentNotification(context)
        } else {
            writeLastStatus(context, "handleBoot: Activity started to request VPN consent")
        }

        // Scheduled whether or not the activity started, so the consent prompt is repeated later.
        scheduleRetry(context, 1)
    }

    private fun tryStartActivityToRequestVpn(context: Context): Boolean {
        return try {
            // NEW_TASK is required to start an activity from a receiver context; SINGLE_TOP with
            // CLEAR_TOP reuses an existing instance instead of stacking a new one.
            val activityIntent = Intent(context, MainActivity::class.java).apply {
                addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK or
                    Intent.FLAG_ACTIVITY_SINGLE_TOP or
                    Intent.FLAG_ACTIVITY_CLEAR_TOP
                )
                putExtra("autoStart", true)
            }
            context.startActivity(activityIntent)
            // From Android 10 a start from the background can be dropped without an error, so there
            // the result is false and the caller posts the consent notification as well. True only
            // means startActivity did not throw, not that the activity was shown.
            Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
        } catch (t: Exception) {
            Log.w(TAG, "tryStartActivityToRequestVpn failed: ${t.message}")
            false
        }
    }

    /**
     * Chain trace: handleBoot schedules 1, handleRetry(1) prompts and schedules 2, handleRetry(2)
     * prompts and computes next = 3, which exceeds MAX_RETRIES, so the chain ends after two
     * retries.
     */
    private fun handleRetry(context: Context, retryIndex: Int) {
        writeLastStatus(context, "handleRetry retryIndex=$retryIndex")
        if (retryIndex > MAX_RETRIES) {
            writeLastStatus(context, "handleRetry: exceeded max retries")
            return
        }

        val started = tryStartActivityToRequestVpn(context)
        if (!started) {
            writeLastStatus(context, "handleRetry: couldn't start Activity on retry $retryIndex -> showing notification")
            showConsentNotification(context)
        } else {
            writeLastStatus(context, "handleRetry: Activity started on retry $retryIndex")
        }

        val next = retryIndex + 1
        if (next <= MAX_RETRIES) {
            scheduleRetry(context, next)
        }
    }

    /**
     * Same prepare-then-start-or-prompt sequence as handleBoot, but it schedules no retries, so a
     * failed prompt here is not repeated.
     */
    private fun tryLaunchActivityOrService(context: Context) {
        writeLastStatus(context, "tryLaunchActivityOrService called")
        try {
            val prep = VpnService.prepare(context)
            if (prep == null) {
                writeLastStatus(context, "tryLaunchActivityOrService: prepared -> starting service")
                startVpnService(context)
                return
            } else {
                writeLastStatus(context, "tryLaunchActivityOrService: prepare requires consent -> trying activity")
            }
        } catch (t: Exception) {
            writeLastStatus(context, "tryLaunchActivityOrService: prepare() exception: ${t.message}")
        }

        val started = tryStartActivityToRequestVpn(context)
        if (!started) {
            writeLastStatus(context, "tryLaunchActivityOrService: couldn't start activity -> showing notification")
            showConsentNotification(context)
        } else {
            writeLastStatus(context, "tryLaunchActivityOrService: activity started")
        }
    }

    /**
     * The request code equals retryIndex, so each retry gets its own PendingIntent;
     * FLAG_UPDATE_CURRENT replaces the extras of an existing one with the same index. Any
     * exception is only logged, and that retry never fires.
     */
    private fun scheduleRetry(context: Context, retryIndex: Int) {
        try {
            val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            val intent = Intent(context, BootReceiver::class.java).apply {
                action = ACTION_RETRY
                putExtra("retry_index", retryIndex)
            }
            val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            val pending = PendingIntent.getBroadcast(context, retryIndex, intent, flags)
            // Example: retryIndex 1 gives 3000 ms; retryIndex 5 is out of range and gives the last
            // entry, 15000 ms.
            val delay = RETRY_DELAYS.getOrNull(retryIndex) ?: RETRY_DELAYS.last()
            val whenMs = System.currentTimeMillis() + delay
            writeLastStatus(context, "scheduleRetry: scheduling retry $retryIndex in ${delay}ms")
            // RTC_WAKEUP with setExactAndAllowWhileIdle lets the alarm wake the device and fire
            // even in idle mode.
            am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, whenMs, pending)
        } catch (t: Exception) {
            writeLastStatus(context, "scheduleRetry exception: ${t.message}")
        }
    }

    /**
     * Rebuilds the same component, action and request codes used by scheduleRetry; PendingIntent
     * matching ignores extras, so the lookup depends only on those. Each PendingIntent is removed
     * from AlarmManager and then cancelled itself.
     */
    fun cancelScheduledRetries(context: Context) {
        try {
            val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            // Iterates indexes 1 and 2, the same range scheduleRetry can use.
            for (i in 1 until MAX_RETRIES + 1) {
                val intent = Intent(context, BootReceiver::class.java).apply {
                    action = ACTION_RETRY
                    putExtra("retry_index", i)
                }
                val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                val pending = PendingIntent.getBroadcast(context, i, intent, flags)
                am.cancel(pending)
                pending.cancel()
            }
            writeLastStatus(context, "cancelScheduledRetries: cancelled retries 1..$MAX_RETRIES")
        } catch (t: Exception) {
            writeLastStatus(context, "cancelScheduledRetries exception: ${t.message}")
        }
    }

    /**
     * From Android 8 a background start needs startForegroundService, and the started service must
     * then call startForeground within the system's time limit.
     */
    private fun startVpnService(context: Context) {
        try {
            val svc = Intent(context, MyVpnService::class.java).apply {
                action = MyVpnService.ACTION_START
            }
            writeLastStatus(context, "startVpnService: starting service (foreground if required)")
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(svc)
            } else {
                context.startService(svc)
            }
        } catch (t: Exception) {
            writeLastStatus(context, "startVpnService exception: ${t.message}")
        }
    }

    private fun showConsentNotification(context: Context) {
        try {
            val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Creating a channel whose id already exists does not add a duplicate, so this is
                // repeated on every call.
                val ch = NotificationChannel(
                    NOTIF_CHANNEL_BOOT,
                    "IPv4OnlyVPN boot",
                    NotificationManager.IMPORTANCE_HIGH
                ).apply { description = "Notificações para permitir VPN após boot" }
                nm.createNotificationChannel(ch)
            }

            val openFlags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            val intent = Intent(context, MainActivity::class.java).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                putExtra("autoStart", true)
            }
            // Request code 0 with FLAG_UPDATE_CURRENT means every post reuses one PendingIntent
            // for the activity.
            val pi = PendingIntent.getActivity(context, 0, intent, openFlags)

            val notif: Notification = NotificationCompat.Builder(context, NOTIF_CHANNEL_BOOT)
                .setContentTitle("Ação necessária: Permitir VPN")
                .setContentText("Toque para abrir o app e permitir a VPN (requer consentimento)")
                .setSmallIcon(android.R.drawable.ic_dialog_alert)
                .setContentIntent(pi)
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .build()

            // A fixed id makes each retry replace the earlier consent notification instead of
            // adding another one.
            nm.notify(NOTIF_ID_CONSENT, notif)
            writeLastStatus(context, "showConsentNotification: notification posted (id=$NOTIF_ID_CONSENT)")
        } catch (t: Exception) {
            writeLastStatus(context, "showConsentNotification exception: ${t.message}")
        }
    }

    /**
     * Grava string de status em SharedPreferences para diagnóstico.
     */
    private fun writeLastStatus(context: Context, msg: String) {
        try {
            val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            // Stored as "<epoch millis>: message"; apply writes asynchronously, and any failure is
            // swallowed so diagnostics never interrupt the boot flow.
            val payload = "${System.currentTimeMillis()}: $msg"
            prefs.edit().putString("last_status", payload).apply()
            Log.d(TAG, "last_status => $payload")
        } catch (_: Exception) { /* ignore */ }
    }
}
