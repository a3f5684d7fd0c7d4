/*
 * Checks the boot receiver. With autostart on, a boot broadcast arrives in a process where Stack
 * is not set up. The server must then be marked as wanted, and driving the started services must
 * bring the stack up with mariadb running. With autostart off, a quick-boot broadcast must leave
 * the server unwanted and start no service.
 */
package dev.gna.wbpanel.service

import android.app.Application
import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import dev.gna.wbpanel.Settings
import dev.gna.wbpanel.hosting.Stack
import dev.gna.wbpanel.hosting.driveServices
import dev.gna.wbpanel.hosting.freshStack
import dev.gna.wbpanel.hosting.installedEngine
import dev.gna.wbpanel.hosting.newProcess
import dev.gna.wbpanel.hosting.waitUntil
import kotlinx.coroutines.runBlocking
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
        // The engine is installed while a stack is set up. newProcess then clears Stack again, so
        // the receiver must work from the context alone.
        installedEngine()
        Settings.setAutostart(app, true)
        // The phone boots: a new process, where nothing has set up the stack.
        newProcess()
        BootReceiver().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
        assertTrue(Settings.serverWanted(app))
        driveServices(app)
        // The start's closing refresh, after busy is cleared, is what reads the services.
        waitUntil { Stack.state.value.running && Stack.state.value.busy == null && "mariadb" in Stack.state.value.services }
        assertEquals(true, Stack.state.value.services["mariadb"])
        runBlocking { Stack.stop().join() }
    }

    @Test
    fun bootWithoutAutostartOnlyRestores() {
        freshStack()
        Settings.setAutostart(app, false)
        BootReceiver().onReceive(app, Intent("android.intent.action.QUICKBOOT_POWERON"))
        assertFalse(Settings.serverWanted(app))
        // nextStartedService is null only when no service start was requested.
        assertNull(shadowOf(app).nextStartedService)
    }
}
