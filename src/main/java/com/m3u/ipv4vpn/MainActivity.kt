/*
 * Lets the user enter two DNS addresses, stores them in the "ipv4_prefs" shared preferences, and
 * starts or stops MyVpnService through intent actions. Activate saves the fields and asks
 * VpnService.prepare whether consent is needed. Once consent exists, it starts the service and
 * finishes the activity shortly after. The same preferences hold the DNS, autostart and running
 * flags, plus status and crash text; updateUi reads them to pick the status line and button
 * colours. A background thread asks a public address service whether traffic leaves over IPv6 and
 * feeds the answer back into updateUi.
 */
package com.m3u.ipv4vpn

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL

class MainActivity : AppCompatActivity() {

    /**
     * Matched in onActivityResult to recognise the return from the VPN consent screen; other
     * request codes are ignored there.
     */
    private val VPN_REQUEST_CODE = 100
    private var txtStatus: TextView? = null
    private var btnActivate: Button? = null
    private var btnDisconnect: Button? = null
    private var edtDns1: EditText? = null
    private var edtDns2: EditText? = null

    /**
     * Bound to the main looper, so the delayed auto-click and the delayed finish both run on the
     * UI thread after onCreate has returned.
     */
    private val handler = Handler(Looper.getMainLooper())

    private val PREFS = "ipv4_prefs"
    private val KEY_DNS1 = "pref_dns1"
    private val KEY_DNS2 = "pref_dns2"
    private val KEY_AUTOSTART = "pref_autostart"
    private val KEY_RUNNING = "pref_running"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // manter teclado escondido na abertura
        window.setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)

        setContentView(R.layout.activity_main)

        txtStatus = findViewById(R.id.txtStatus)
        btnActivate = findViewById(R.id.btnActivate)
        btnDisconnect = findViewById(R.id.btnDisconnect)
        edtDns1 = findViewById(R.id.edtDns1)
        edtDns2 = findViewById(R.id.edtDns2)

        // se houver crash anterior, mostra aviso na UI
        try {
            // crash_log is only read here and never cleared, so the notice reappears on every
            // launch while a crash entry is stored.
            val prefs = getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            val previousCrash = prefs.getString("crash_log", null)
            if (!previousCrash.isNullOrEmpty()) {
                txtStatus?.text = "Último crash detectado — abra 'Relatório' para detalhes."
                // grava o último status; crash_log permanece preservado
                prefs.edit().putString("last_status", "${System.currentTimeMillis()}: Crash saved; veja crash_log").apply()
            }
        } catch (_: Exception) { /* ignore */ }

        val prefs = getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val dns1 = prefs.getString(KEY_DNS1, "8.8.8.8") ?: "8.8.8.8"
        val dns2 = prefs.getString(KEY_DNS2, "8.8.4.4") ?: "8.8.4.4"
        // Autostart defaults to true, so a first launch carrying the autoStart extra already
        // triggers activation.
        val autoStart = prefs.getBoolean(KEY_AUTOSTART, true)
        val running = prefs.getBoolean(KEY_RUNNING, false)

        edtDns1?.setText(dns1)
        edtDns2?.setText(dns2)

        // Any exception from this call is swallowed, so opening the activity never fails because
        // of it.
        try { BootReceiver().cancelScheduledRetries(this) } catch (_: Exception) {}

        // The first paint uses the persisted running flag. The IPv6 callback re-reads that flag,
        // because a button press may change it before the network check finishes.
        updateUi(running, null)
        checkIpv6InBackground { detected ->
            val latestRunning = getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_RUNNING, false)
            updateUi(latestRunning, detected)
        }

        val autoStartIntent = intent.getBooleanExtra("autoStart", false)
        // Needs both the intent extra and the stored preference; Disconnect writes the preference
        // false, so later auto launches do nothing until Activate is pressed again.
        if (autoStartIntent && autoStart) {
            // The 500 ms delay lets onCreate finish first, so the click listener set below is
            // already attached when performClick fires.
            handler.postDelayed({
                try { savePrefs(); btnActivate?.performClick() } catch (_: Exception) {}
            }, 500)
        }

        btnActivate?.setOnClickListener {
            savePrefs()
            prefs.edit().putBoolean(KEY_AUTOSTART, true).apply()
            tryStartVpn(false) // only prompt if necessary
            // The UI switches to connected at once, even while the consent screen is open; a
            // refusal in onActivityResult switches it back.
            updateUi(true, null)
        }

        btnDisconnect?.setOnClickListener {
            stopVpnService()
            prefs.edit().putBoolean(KEY_AUTOSTART, false).apply()
            prefs.edit().putBoolean(KEY_RUNNING, false).apply()
            updateUi(false, null)
        }
    }

    private fun savePrefs() {
        val prefs = getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // Blank input falls back: "  " trims to "", ifEmpty turns that into null, and the elvis
        // stores 8.8.8.8. The text is not checked to be an address.
        val dns1 = edtDns1?.text?.toString()?.trim()?.ifEmpty { null } ?: "8.8.8.8"
        val dns2 = edtDns2?.text?.toString()?.trim()?.ifEmpty { null } ?: "8.8.4.4"
        prefs.edit().putString(KEY_DNS1, dns1).putString(KEY_DNS2, dns2).apply()
    }

    /**
     * With auto true and consent missing, it only logs and returns, because the consent screen
     * needs the user. With auto false, it opens that screen and the outcome arrives in
     * onActivityResult.
     */
    private fun tryStartVpn(auto: Boolean) {
        // Antes de prep: salve tentativa (útil para debug)
        writeLastStatus("tryStartVpn: preparando VPN (auto=$auto)")

        txtStatus?.text = "Preparando VPN..."
        // Returns null when consent was already granted, otherwise an intent for the system
        // consent screen.
        val intent = VpnService.prepare(this)
        if (intent != null) {
            if (!auto) {
                // se prepare() != null e é manual, disparar a activity de permissão
                try {
                    startActivityForResult(intent, VPN_REQUEST_CODE)
                } catch (ex: Exception) {
                    writeLastStatus("tryStartVpn: startActivityForResult failed: ${ex.message}")
                    Toast.makeText(this, "Erro ao solicitar permissão VPN: ${ex.message}", Toast.LENGTH_LONG).show()
                }
            }
            // if auto == true -> don't call startActivityForResult
        } else {
            // permissão já concedida, pode iniciar serviço diretamente
            startVpnAndClose()
        }
    }

    /**
     * Exceptions from starting the VPN here are caught and shown as a toast instead of ending the
     * process.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        try {
            if (requestCode == VPN_REQUEST_CODE) {
                if (resultCode == Activity.RESULT_OK) {
                    writeLastStatus("onActivityResult: RESULT_OK - iniciando VPN")
                    startVpnAndClose()
                } else {
                    // permissão não concedida: log para diagnóstico (não-crash)
                    writeLastStatus("onActivityResult: permission canceled or failed (resultCode=$resultCode)")
                    updateUi(false, null)
                    txtStatus?.text = "Permissão para VPN não concedida"
                }
            }
        } catch (ex: Exception) {
            writeLastStatus("onActivityResult exception: ${ex.message}")
            Toast.makeText(this, "Erro ao iniciar VPN: ${ex.message}", Toast.LENGTH_LONG).show()
        }
    }

    private fun startVpnAndClose() {
        val svc = Intent(this, MyVpnService::class.java)
        svc.action = MyVpnService.ACTION_START
        try {
            writeLastStatus("startVpnAndClose: starting service (foreground-aware)")
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // From API 26, a service started this way must go through startForegroundService;
                // older releases use plain startService.
                ContextCompat.startForegroundService(this, svc)
            } else {
                startService(svc)
            }

            // The running flag is stored only after the start call returned without throwing. The
            // activity then finishes 800 ms later, leaving the service running on its own.
            getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(KEY_RUNNING, true).apply()
            handler.postDelayed({ try { finish() } catch (_: Exception) {} }, 800)
        } catch (ex: Exception) {
            writeLastStatus("startVpnAndClose exception: ${ex.message}")
            // mostra mensagem, sem crashar
            Toast.makeText(this, "Erro ao iniciar serviço VPN: ${ex.message}", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * The stop action is delivered through startService. A failure there is ignored, but the
     * running flag and status text are still updated.
     */
    private fun stopVpnService() {
        val stop = Intent(this, MyVpnService::class.java)
        stop.action = MyVpnService.ACTION_STOP
        try {
            startService(stop)
        } catch (_: Exception) {}
        getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(KEY_RUNNING, false).apply()
        txtStatus?.text = "VPN desconectada"
    }

    /**
     * running chooses the connected or disconnected layout. ipv6Detected chooses the wording,
     * where null means the check has not reported yet.
     */
    private fun updateUi(running: Boolean, ipv6Detected: Boolean?) {
        // Posted to the UI thread because checkIpv6InBackground invokes its callback from a worker
        // thread.
        runOnUiThread {
            edtDns1?.clearFocus()
            edtDns2?.clearFocus()
            hideKeyboard()

            if (running) {
                when (ipv6Detected) {
                    true -> txtStatus?.text = "Conectado — IPv6 detectado"
                    false -> txtStatus?.text = "Conectado — IPv4 apenas"
                    null -> txtStatus?.text = "Conectado — verificando IPv6..."
                }

                btnActivate?.isEnabled = false
                btnActivate?.setBackgroundColor(Color.LTGRAY)
                btnActivate?.setTextColor(Color.BLACK)

                btnDisconnect?.isEnabled = true
                btnDisconnect?.setBackgroundColor(Color.parseColor("#D32F2F")) // vermelho
                btnDisconnect?.setTextColor(Color.WHITE)

                btnDisconnect?.requestFocus()
            } else {
                // se houver crash salvo, deixe o usuário ver que houve um crash (prioridade de exibição)
                val crash = getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("crash_log", null)
                // In the disconnected state, a stored crash log takes priority over the IPv6
                // wording.
                if (!crash.isNullOrEmpty()) {
                    txtStatus?.text = "Último crash salvo — abra relatório"
                } else {
                    when (ipv6Detected) {
                        true -> txtStatus?.text = "Desconectado — IPv6 ativo"
                        false -> txtStatus?.text = "Desconectado — IPv6 não detectado"
                        null -> txtStatus?.text = "Desconectado"
                    }
                }

                btnActivate?.isEnabled = true
                btnActivate?.setBackgroundColor(Color.parseColor("#388E3C")) // verde
                btnActivate?.setTextColor(Color.WHITE)

                btnDisconnect?.isEnabled = false
                btnDisconnect?.setBackgroundColor(Color.LTGRAY)
                btnDisconnect?.setTextColor(Color.BLACK)

                btnActivate?.requestFocus()
            }
        }
    }

    private fun hideKeyboard() {
        try {
            val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            // Falls back to the root view when nothing has focus, so there is always a window
            // token to pass.
            val view = currentFocus ?: window.decorView.rootView
            imm.hideSoftInputFromWindow(view.windowToken, 0)
        } catch (_: Exception) {}
    }

    /**
     * Reports null synchronously, then exactly one true or false from a new thread, so the
     * callback must tolerate running off the UI thread.
     */
    private fun checkIpv6InBackground(callback: (Boolean?) -> Unit) {
        callback(null)
        Thread {
            try {
                val url = URL("https://api64.ipify.org")
                val conn = (url.openConnection() as HttpURLConnection).apply {
                    // Four-second connect and read timeouts bound the wait to roughly eight
                    // seconds before an exception yields false.
                    connectTimeout = 4000
                    readTimeout = 4000
                    requestMethod = "GET"
                    instanceFollowRedirects = true
                    doInput = true
                }
                conn.connect()
                val code = conn.responseCode
                // The service answers with the address the request came from, so a 2xx body holding
                // an IPv6 address counts as detected. Non-2xx codes, timeouts and other exceptions all
                // report false, never null.
                if (code in 200..299) {
                    val text = readStream(conn.inputStream).trim()
                    callback(text.contains(':'))
                } else callback(false)
            } catch (_: Exception) { callback(false) }
        }.start()
    }

    private fun readStream(ins: InputStream?): String {
        if (ins == null) return ""
        // use closes the reader and the underlying stream even when reading throws; the whole body
        // is read into memory.
        return ins.bufferedReader().use { it.readText() }
    }

    // helper para gravar último status com timestamp
    private fun writeLastStatus(msg: String) {
        // Each call overwrites last_status, so only the most recent message with its millisecond
        // timestamp survives.
        try {
            val prefs = getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            prefs.edit().putString("last_status", "${System.currentTimeMillis()}: $msg").apply()
        } catch (_: Exception) {}
    }
}
