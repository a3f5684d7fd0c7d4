package dev.gna.wbpanel.service

import android.app.Application
import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import dev.gna.wbpanel.Settings
import dev.gna.wbpanel.hosting.freshStack
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BootReceiverTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun bootWithAutostartStartsTheServer() {
        freshStack()
        Settings.setAutostart(app, true)
        BootReceiver().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
        assertTrue(Settings.serverWanted(app))
        assertEquals(ServerService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
    }

    @Test
    fun bootWithoutAutostartOnlyRestores() {
        freshStack()
        Settings.setAutostart(app, false)
        BootReceiver().onReceive(app, Intent("android.intent.action.QUICKBOOT_POWERON"))
        assertFalse(Settings.serverWanted(app))
        assertNull(shadowOf(app).nextStartedService)
    }
}
