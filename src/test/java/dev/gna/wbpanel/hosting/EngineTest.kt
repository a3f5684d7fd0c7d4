package dev.gna.wbpanel.hosting

import android.app.Application
import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import dev.gna.wbpanel.R
import dev.gna.wbpanel.service.ServerService
import dev.gna.wbpanel.tr
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlin.io.path.createTempDirectory
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The app's root on the phone; the stand-in host (stubs/setup.sh) provides it here. */
val ROOT = File("/data/data/dev.gna.wbpanel/files")

/** Waits for a job that the app started on its own. */
fun waitUntil(seconds: Int = 120, done: () -> Boolean) {
    val end = System.currentTimeMillis() + seconds * 1000L
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out; state: ${Stack.state.value.error}" }
        Thread.sleep(100)
    }
}

/** The body of the page at [port] on loopback, or null when nothing answers there. */
fun page(port: Int): String? = try {
    (URL("http://127.0.0.1:$port/").openConnection() as HttpURLConnection).inputStream.use { it.readBytes().decodeToString() }
} catch (e: IOException) {
    null
}

/** An installed engine, installing it on first use. */
fun installedEngine() = runBlocking {
    if (!Stack.state.value.installed) Stack.install().join()
    check(Stack.state.value.installed) { "not installed: ${Stack.state.value.error}" }
}

/** Runs the services the app asked Android to start, as the phone does. */
fun driveServices(app: Application) {
    while (true) {
        val intent = shadowOf(app).nextStartedService ?: break
        Robolectric.buildService(ServerService::class.java, intent).create().startCommand(0, 1)
    }
    shadowOf(Looper.getMainLooper()).idle()
}

/** A started server with no sites, on this test's context. */
fun startedStack(): Context = runBlocking {
    val ctx = freshStack()
    File(ROOT, "home").deleteRecursively()
    installedEngine()
    Stack.start().join()
    ctx
}

@RunWith(RobolectricTestRunner::class)
class EngineTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Before
    fun setUp() {
        freshStack()
        File(ROOT, "home").deleteRecursively()
    }

    @After
    fun tearDown() = runBlocking { Stack.stop().join() }


    @Test
    fun installRunsTheMariaDbBootstrap() = runBlocking {
        ROOT.deleteRecursively()
        ROOT.mkdirs()
        Stack.install().join()
        assertNull(Stack.state.value.error)
        assertTrue(Stack.state.value.installed)
        assertTrue(File(ROOT, "data/mysql/mysql/user.frm").isFile || File(ROOT, "data/mysql/mysql/global_priv.frm").isFile)
    }

    @Test
    fun serverStartsAndStopsThroughTheService() {
        installedEngine()
        // A program of the engine left from an earlier run, started through the runtime's linker64
        // as on Android 10 and later, where /system/bin/linker64 links to it.
        val linker = File(createTempDirectory().toFile(), "linker64").also { File("/bin/sh").copyTo(it).setExecutable(true) }
        val script = File(ROOT, "usr/bin/stray").apply { writeText("read line\n") }
        val stray = ProcessBuilder(linker.path, script.path).start()
        ServerService.start(app)
        driveServices(app)
        waitUntil { Stack.state.value.services["mariadb"] == true }
        assertTrue(Stack.state.value.running)
        waitUntil(10) { !stray.isAlive }
        script.delete()
        val pid = File(ROOT, "run/mysqld.pid").readText().trim()
        assertTrue(File("/proc/$pid").exists())
        ServerService.stop(app)
        waitUntil { !Stack.state.value.running }
        waitUntil(10) { !File("/proc/$pid").exists() }
        assertEquals(emptyMap<String, Boolean>(), Stack.state.value.services)
    }

    @Test
    fun phpSiteIsServedStoppedMovedAndRemoved() = runBlocking {
        installedEngine()
        Stack.start().join()
        val site = Site("demo.test", 8181, ServerType.NGINX, php = true)
        Stack.saveSite(site).join()
        assertNull(Stack.state.value.error)
        assertTrue(page(8181)!!.contains(tr(R.string.index_working)))

        Stack.setSiteStopped(site.name, true).join()
        assertNull(page(8181))
        Stack.setSiteStopped(site.name, false).join()
        assertTrue(page(8181)!!.contains(tr(R.string.index_working)))

        Stack.saveSite(site.copy(port = 8182), site.name).join()
        assertNull(page(8181))
        assertTrue(page(8182)!!.contains(tr(R.string.index_working)))

        val folder = File(Stack.sitePath(site))
        Stack.removeSite(site.name, deleteFiles = true).join()
        assertNull(page(8182))
        assertFalse(folder.exists())
        assertTrue(Stack.state.value.sites.isEmpty())
    }
}
