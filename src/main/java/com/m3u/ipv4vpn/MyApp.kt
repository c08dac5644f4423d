package com.m3u.ipv4vpn

import android.app.Application
import android.content.Context
import android.util.Log
import java.io.PrintWriter
import java.io.StringWriter

/**
 * Installs a process-wide handler that saves the last crash where MainActivity looks for it.
 */
class MyApp : Application() {
    override fun onCreate() {
        super.onCreate()

        // The previous handler is captured first so the crash can be passed on after saving.
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            try {
                val sw = StringWriter()
                val pw = PrintWriter(sw)
                throwable.printStackTrace(pw)
                pw.flush()
                val trace = sw.toString()

                val prefs = getSharedPreferences("ipv4_prefs", Context.MODE_PRIVATE)
                val stamp = System.currentTimeMillis().toString()
                // For example "1700000000000: java.lang.IllegalStateException: no message",
                // followed by the stack trace.
                val entry = stamp + ": " + throwable::class.java.name + ": " + (throwable.message ?: "no message")
                // salva entrada com stack; commit() grava já, pois o handler seguinte encerra o processo
                prefs.edit().putString("crash_log", entry + "\n" + trace).commit()

                Log.e("MyApp", "Unhandled exception saved to prefs: $entry")
            } catch (_: Exception) {
                // evita recursão caso o próprio salvamento falhe
            }

            // passa para o handler original (sistema) para manter comportamento padrão
            try {
                previous?.uncaughtException(thread, throwable)
            } catch (_: Throwable) { /* ignore */ }
        }
    }
}
