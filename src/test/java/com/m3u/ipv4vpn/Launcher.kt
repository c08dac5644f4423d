package com.m3u.ipv4vpn

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.widget.Button
import android.widget.TextView
import com.m3u.ipv4vpn.stubs.IpifyStandIn
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The app's start. Robolectric stands in for the phone; this does the phone launcher's part: it
 * opens the activity that the manifest names for the launcher intent, prints what the screen shows
 * and saves its picture as target/screen.png. It asserts nothing, so it is no test, and its name
 * keeps it out of `mvn test`: start it with `mvn -q test -Dtest=Launcher`.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Launcher {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        IpifyStandIn().use { ipify ->
            IpifyStandIn.route("api64.ipify.org", ipify.url)
            // Resolved from the manifest's launcher entry; it is null, and so fails here, if no
            // activity declares one.
            val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
            @Suppress("UNCHECKED_CAST")
            val screen = Class.forName(intent.component!!.className) as Class<out Activity>
            val activity = Robolectric.buildActivity(screen, intent).setup().get()
            val status = activity.findViewById<TextView>(R.id.txtStatus)!!
            // The IPv6 check reports from its own thread, within 8 s.
            val first = status.text.toString()
            // Up to 90 × 100 ms = 9 s, just past the check's 8 s; the loop stops at the first
            // change.
            for (i in 0 until 90) {
                // The check posts its result to the main looper, so the result shows only after
                // idling.
                shadowOf(Looper.getMainLooper()).idle()
                if (status.text.toString() != first) break
                Thread.sleep(100)
            }

            println("${app.packageManager.getApplicationLabel(app.applicationInfo)}: ${activity.javaClass.simpleName}")
            println("Status: ${status.text}")
            println("DNS 1: ${activity.findViewById<TextView>(R.id.edtDns1)!!.text}")
            println("DNS 2: ${activity.findViewById<TextView>(R.id.edtDns2)!!.text}")
            for (id in intArrayOf(R.id.btnActivate, R.id.btnDisconnect)) {
                val button = activity.findViewById<Button>(id)!!
                println("Button ${button.text}: ${if (button.isEnabled) "enabled" else "disabled"}")
            }

            val root = activity.window.decorView
            // The decor view has its size once setup() has laid it out; NATIVE graphics mode makes
            // draw() paint real pixels.
            val picture = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(picture))
            // Relative to the working directory; the target folder must already exist.
            val file = File("target/screen.png")
            file.outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Picture: ${file.absolutePath}")
        }
    }
}
