package dev.gna.wbpanel.hosting

import androidx.test.core.app.ApplicationProvider
import android.content.Context
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Monthly quotas, the bandwidth limit and traffic counts, through the app's own proxy on each site port. */
@RunWith(RobolectricTestRunner::class)
class QuotaTest {
    private val site = Site("busy.test", 8192, ServerType.NGINX, php = false)

    @After
    fun tearDown() = runBlocking {
        Stack.setBandwidthLimit(0).join()
        Stack.stop().join()
    }

    // A new connection each time: the quota is checked when the proxy accepts one, and a kept-alive
    // connection would go on to the site.
    private fun status() = (URL("http://127.0.0.1:${site.port}/").openConnection() as HttpURLConnection)
        .apply { setRequestProperty("Connection", "close") }.responseCode

    private fun start(): File = runBlocking {
        File(ROOT, "home").deleteRecursively()
        installedEngine()
        Stack.start().join()
        Stack.saveSite(site).join()
        File(Stack.sitePath(site))
    }

    @Test
    fun siteOverItsQuotaAnswers503() = runBlocking {
        // This month's traffic so far, as the app saved it: 2 GB from the internet.
        val ctx = ApplicationProvider.getApplicationContext<Context>()
        TrafficStore(File(ctx.filesDir, "traffic.json")).apply { addInternet(site.name, Bytes(2L shl 30, 0)); save(force = true) }
        freshStack()
        start()
        assertEquals(200, status())
        Stack.setSiteQuota(site.name, 1).join()
        assertEquals(setOf(site.name), Stack.state.value.quotaReached)
        assertEquals(503, status())
        Stack.setSiteQuota(site.name, 0).join()
        assertEquals(200, status())
    }

    @Test
    fun bandwidthLimitSlowsDownloadsAndTrafficIsCounted() = runBlocking {
        freshStack()
        File(start(), "big.bin").writeBytes(ByteArray(600_000))
        fun download(): Long {
            val begin = System.nanoTime()
            URL("http://127.0.0.1:${site.port}/big.bin").readBytes()
            return System.nanoTime() - begin
        }
        val free = download()
        Stack.setBandwidthLimit(1).join()
        val limited = download()
        assertTrue("free $free ns, limited $limited ns", limited > 5 * free)
        waitUntil(10) { Stack.refresh(); (Stack.state.value.traffic.sites[site.name]?.all?.total ?: 0) > 600_000 }
    }
}
