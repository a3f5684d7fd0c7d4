package dev.gna.wbpanel

import android.app.Application
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.test.core.app.ApplicationProvider
import dev.gna.wbpanel.hosting.HostRule
import dev.gna.wbpanel.hosting.driveServices
import dev.gna.wbpanel.service.ServerService
import java.io.File
import java.time.Duration
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowSystemClock

/**
 * The start command (see README): launches MainActivity with Robolectric as the phone, drives the
 * services the app starts, saves what the screen shows to target/screens/ and, while the web admin
 * is on, keeps the browser panel answering on 127.0.0.1:8100 for `launch.seconds`.
 * Not part of the test run: surefire runs it only when named with -Dtest=Launch.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h860dp-xhdpi")
class Launch {
    @get:Rule
    val host = HostRule()

    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun run() {
        if (System.getProperty("launch.webAdmin", "on") == "on") Settings.setWebAdmin(app, true)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        driveServices(app)
        val screens = File("target/screens").apply { mkdirs() }
        val view = activity.window.decorView
        val shot = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(shot))
        File(screens, "home.png").outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen saved to ${File(screens, "home.png").absolutePath}")
        if (!ServerService.webRunning.value) return
        println("Web admin: http://127.0.0.1:8100  password: ${Settings.webPassword(app)}")
        val until = System.currentTimeMillis() + 1000 * System.getProperty("launch.seconds", "300").toLong()
        while (System.currentTimeMillis() < until) {
            driveServices(app)
            Thread.sleep(200)
            // The phone's clock moves on with this machine's.
            ShadowSystemClock.advanceBy(Duration.ofMillis(200))
        }
        ServerService.setWebAdmin(app, false)
    }
}
