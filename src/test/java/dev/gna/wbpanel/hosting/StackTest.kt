package dev.gna.wbpanel.hosting

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import dev.gna.wbpanel.R
import dev.gna.wbpanel.service.ServerService
import dev.gna.wbpanel.tr
import java.io.File
import java.util.concurrent.CountDownLatch
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment

/** The host parts alone, as a new process on the phone finds them: Stack and the service's web admin are
 *  not set up yet. */
fun newProcess(): Context {
    val ctx = ApplicationProvider.getApplicationContext<Context>()
    // The engine's programs, as the phone unpacks them from the APK (stubs/setup.sh).
    ctx.applicationInfo.nativeLibraryDir = File("stubs/lib").absolutePath
    // Environment.isExternalStorageManager looks at the first external dir and the app's uid.
    ShadowEnvironment.addExternalDir("sdcard")
    shadowOf(ctx.packageManager).setPackagesForUid(ctx.applicationInfo.uid, ctx.packageName)
    Stack::class.java.getDeclaredField("engine").apply { isAccessible = true }.set(Stack, null)
    Stack.state.value = Stack.State()
    ServerService::class.java.getDeclaredField("admin").apply { isAccessible = true }.set(null, null)
    return ctx
}

/** Stack and the service's web admin are one per process: each test hands them this test's context, as a
 *  new launch would. */
fun freshStack(): Context = newProcess().also { Stack.init(it) }

/** Hands the stack this test's context before an activity starts. */
class HostRule : ExternalResource() {
    override fun before() {
        freshStack()
    }
}

@RunWith(RobolectricTestRunner::class)
class StackTest {
    private lateinit var ctx: Context

    @Before
    fun setUp() {
        ctx = freshStack()
    }

    private fun cronFile() = JSONArray(File(ctx.filesDir, "cron.json").readText())

    @Test
    fun cronJobIsAddedPausedAndRemoved() = runBlocking {
        Stack.addCron("*/5 * * * 1-5", "php tick.php").join()
        val job = Stack.state.value.cron.single()
        assertEquals("*/5 * * * 1-5", job.schedule)
        assertTrue(job.enabled)
        assertEquals(job.id, cronFile().getJSONObject(0).getString("id"))

        Stack.setCronEnabled(job.id, false).join()
        assertFalse(Stack.state.value.cron.single().enabled)
        assertFalse(cronFile().getJSONObject(0).getBoolean("enabled"))

        Stack.removeCron(job.id).join()
        assertTrue(Stack.state.value.cron.isEmpty())
        assertEquals(0, cronFile().length())
    }

    @Test
    fun invalidScheduleIsRefusedWithItsMessage() = runBlocking {
        assertEquals(tr(R.string.err_cron_schedule), Stack.validateCron("61 * * * *", "ls"))
        assertEquals(tr(R.string.err_cron_command), Stack.validateCron("0 3 * * 0", " "))
        assertNull(Stack.validateCron("0,30 8-18 * * 7", "ls"))
        Stack.addCron("* * *", "ls").join()
        assertTrue(Stack.state.value.cron.isEmpty())
        assertTrue(Stack.state.value.error!!.endsWith(tr(R.string.err_cron_schedule)))
    }

    @Test
    fun failedJobLeavesItsErrorAndClearsBusy() = runBlocking {
        Stack.setSiteQuota("nowhere.test", 1).join()
        assertEquals("${tr(R.string.job_applying)}: ${tr(R.string.err_site_missing)}", Stack.state.value.error)
        assertNull(Stack.state.value.busy)
    }

    @Test
    fun queuedJobsRunOneAfterTheOther() = runBlocking {
        val release = CountDownLatch(1)
        val first = launch(Dispatchers.IO) { runJob("first") { release.await() } }
        while (Stack.state.value.busy != "first") Thread.sleep(10)
        val second = Stack.addCron("0 * * * *", "ls")
        Thread.sleep(300)
        // The second job waits while the first one holds the stack.
        assertTrue(Stack.state.value.cron.isEmpty())
        assertEquals("first", Stack.state.value.busy)
        release.countDown()
        first.join(); second.join()
        assertEquals(1, Stack.state.value.cron.size)
        assertNull(Stack.state.value.busy)
    }
}
