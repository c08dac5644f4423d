/*
 * Runs a foreground VpnService whose interface has one IPv4 address and two DNS servers and routes
 * the whole IPv6 space into the tunnel, while adding no IPv4 routes. Start and stop arrive as
 * intent actions. startVpn closes any earlier interface, establishes a new one and records
 * pref_running; failures go through scheduleRetryWithBackoff, which reposts startVpn on the
 * main-thread handler. A default-network callback restarts the VPN when a network appears and
 * pref_running is still true. Each step overwrites a timestamped last_status entry in the same
 * preferences file.
 */
package com.m3u.ipv4vpn

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Network
import android.net.VpnService
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

class MyVpnService : VpnService() {

    /**
     * The same id creates the channel in onCreate and builds the notification, so on Android O and
     * later the channel exists before startForeground posts it.
     */
    private val CHANNEL_ID = "VPN_CHANNEL"
    private var vpnInterface: ParcelFileDescriptor? = null
    /**
     * Volatile because the network callback reads it off the main thread, while startVpn and
     * stopVpn write it.
     */
    @Volatile
    private var isStarting = false
    /**
     * Counts consecutive failed starts and picks the backoff delay; success and stopVpn reset it
     * to 0.
     */
    private var retryAttempt = 0
    private var networkCallback: ConnectivityManager.NetworkCallback? = null
    /**
     * Retries and network-triggered restarts post here, so one removeCallbacksAndMessages(null)
     * cancels them all.
     */
    private val handler = Handler(Looper.getMainLooper())
    private val maxRetries = 5

    companion object {
        const val ACTION_START = "START_VPN"
        const val ACTION_STOP = "STOP_VPN"
        private const val PREFS = "ipv4_prefs"
        private const val KEY_RUNNING = "pref_running"
        private const val KEY_DNS1 = "pref_dns1"
        private const val KEY_DNS2 = "pref_dns2"
    }

    override fun onCreate() {
        super.onCreate()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(CHANNEL_ID, "IPv4 Fix", NotificationManager.IMPORTANCE_LOW)
            getSystemService(NotificationManager::class.java)?.createNotificationChannel(channel)
        }
        // Registered for the service's whole lifetime and removed in onDestroy, so automatic
        // restarts only happen while the service exists.
        registerNetworkCallback()
        setLastStatus("Service created")
    }

    override fun onDestroy() {
        super.onDestroy()
        unregisterNetworkCallback()
        // Also when the system stops the service without stopVpn, e.g. when the VPN is revoked.
        handler.removeCallbacksAndMessages(null)
        try { vpnInterface?.close() } catch (_: Exception) {}
        vpnInterface = null
        // Clearing the flag keeps a later network callback from restarting a VPN that is gone.
        getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(KEY_RUNNING, false).apply()
        setLastStatus("Service destroyed")
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        setLastStatus("onStartCommand action=${intent?.action}")
        when (intent?.action) {
            ACTION_STOP -> stopVpn()
            ACTION_START -> startVpn()
        }
        // A null or unknown action matches no branch and does nothing.
        return START_NOT_STICKY
    }

    private fun registerNetworkCallback() {
        try {
            val cm = ContextCompat.getSystemService(this, ConnectivityManager::class.java) ?: return
            // Prevents a second registration if this is ever called again.
            if (networkCallback != null) return
            networkCallback = object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: Network) {
                    val prefs = getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                    val shouldRun = prefs.getBoolean(KEY_RUNNING, false)
                    // Restarts only if the VPN should run, no interface is up and no start is in
                    // progress; the 2-second delay lets the new network settle first.
                    if (shouldRun && vpnInterface == null && !isStarting) {
                        handler.postDelayed({ startVpn() }, 2000)
                    }
                }
            }
            cm.registerDefaultNetworkCallback(networkCallback!!)
        } catch (_: Exception) {
        }
    }

    private fun unregisterNetworkCallback() {
        try {
            val cm = ContextCompat.getSystemService(this, ConnectivityManager::class.java) ?: return
            networkCallback?.let { cm.unregisterNetworkCallback(it) }
            networkCallback = null
        } catch (_: Exception) {
        }
    }

    private fun startVpn() {
        if (isStarting) return
        isStarting = true

        // Repeated on every attempt with id 1, which updates the same notification instead of
        // adding another.
        startForeground(1, buildNotification())

        setLastStatus("startVpn: begin")
        try {
            // The old descriptor is closed before establish so only one interface is held.
            vpnInterface?.close()
        } catch (_: Exception) {
        }
        vpnInterface = null

        try {
            val prefs = getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            // Used when the keys were never written.
            val dns1 = prefs.getString(KEY_DNS1, "8.8.8.8") ?: "8.8.8.8"
            val dns2 = prefs.getString(KEY_DNS2, "8.8.4.4") ?: "8.8.4.4"

            val builder = Builder()
                .setSession("IPv4 Only")
                .setMtu(1500)
                .addAddress("10.0.0.2", 32)
                .addDnsServer(dns1)
                .addDnsServer(dns2)
                .apply {
                    try {
                        // ::/1 and 8000::/1 together cover every IPv6 address, and 2000::/3 lies
                        // inside ::/1. If one call throws, the later routes are skipped, but
                        // establish still runs with the routes already added.
                        addRoute("2000::", 3)
                        addRoute("::", 1)
                        addRoute("8000::", 1)
                        setLastStatus("startVpn: rotas IPv6 adicionadas (2000::, ::, 8000::)")
                    } catch (ex: Exception) {
                        Log.w(TAG, "Erro ao adicionar rotas IPv6: ${ex.message}")
                        setLastStatus("Erro ao adicionar rotas IPv6: ${ex.message}")
                    }
                }

            // establish returns null when the app lacks VPN permission, which leads to the retry
            // path.
            val iface = builder.establish()
            if (iface != null) {
                vpnInterface = iface
                getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(KEY_RUNNING, true).apply()
                retryAttempt = 0
                isStarting = false
                setLastStatus("VPN estabelecida")
            } else {
                getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(KEY_RUNNING, false).apply()
                isStarting = false
                setLastStatus("establish retornou null — agendando retry")
                scheduleRetryWithBackoff()
            }
        } catch (e: Exception) {
            try {
                getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(KEY_RUNNING, false).apply()
            } catch (_: Exception) {}
            isStarting = false
            setLastStatus("Exception em startVpn: ${e.message}")
            scheduleRetryWithBackoff()
        }
    }

    private fun scheduleRetryWithBackoff() {
        // Delays run 3 s, 7 s, 15 s, 30 s, then 60 s on attempt 5. On the sixth failure the count
        // exceeds maxRetries and retrying stops, and later failures keep stopping until a success
        // or stopVpn resets the count.
        retryAttempt++
        if (retryAttempt > maxRetries) {
            setLastStatus("Excedeu tentativas, aguardando intervenção do usuário")
            return
        }

        val delayMs = when (retryAttempt) {
            1 -> 3_000L
            2 -> 7_000L
            3 -> 15_000L
            4 -> 30_000L
            else -> 60_000L
        }

        setLastStatus("Agendado retry #$retryAttempt em ${delayMs}ms")
        handler.postDelayed({
            try {
                val prefs = getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                // pref_autostart defaults to true, and a false value drops the retry.
                val auto = prefs.getBoolean("pref_autostart", true)
                if (auto) startVpn()
            } catch (_: Exception) {
                // fallback: tentar iniciar de qualquer forma
                startVpn()
            }
        }, delayMs)
    }

    private fun stopVpn() {
        try {
            // Pending retries and delayed restarts are cancelled first so none reopens the VPN
            // after the stop.
            handler.removeCallbacksAndMessages(null)
            vpnInterface?.close()
            vpnInterface = null
        } catch (_: Exception) {}

        // stopSelf leads to onDestroy, which repeats the close and the flag clear.
        stopForeground(true)
        stopSelf()

        try {
            getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(KEY_RUNNING, false).apply()
        } catch (_: Exception) {
        }

        // Lets a later ACTION_START begin with the shortest backoff delay.
        retryAttempt = 0
        isStarting = false
        setLastStatus("VPN parada pelo stopVpn()")
    }

    private fun setLastStatus(msg: String) {
        try {
            // The entry is epoch milliseconds, a colon and the message; each call replaces the
            // previous one.
            val payload = "${System.currentTimeMillis()}: $msg"
            getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString("last_status", payload).apply()
            Log.d(TAG, "last_status => $payload")
        } catch (_: Exception) {
        }
    }

    /**
     * Marked ongoing so the user can't swipe away the notification of the foreground service.
     */
    private fun buildNotification(): Notification =
        NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("Conexão corrigida")
            .setContentText("Modo IPv4 ativo")
            .setSmallIcon(android.R.drawable.ic_lock_lock)
            .setOngoing(true)
            .build()

    /**
     * Set at construction, before onCreate, so every log call sees a value.
     */
    private val TAG = "MyVpnService"
}
