/*
 * Tests jobs of a running stack through Stack's calls and its state: databases, backups with
 * restore, the cron loop, phpMyAdmin's one-time login link, php.ini checks and saves, and the
 * service, memory and traffic figures. setUp starts a stack and drops the test databases, which
 * persist between tests; tearDown stops the stack. The sql helper talks to MariaDB directly to
 * seed and read rows.
 */
package dev.gna.wbpanel.hosting

import android.content.Context
import dev.gna.wbpanel.R
import dev.gna.wbpanel.tr
import java.io.File
import java.net.CookieHandler
import java.net.CookieManager
import java.net.CookiePolicy
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowSystemClock

/** The server's jobs on a running stack: databases, backups, cron, php.ini, services and logs. */
@RunWith(RobolectricTestRunner::class)
class EngineJobsTest {
    private lateinit var ctx: Context
    /**
     * Shared by most tests: an nginx site with PHP on port 8183, which the php.ini test fetches
     * from.
     */
    private val site = Site("shop.test", 8183, ServerType.NGINX, php = true)

    @Before
    fun setUp() = runBlocking {
        ctx = startedStack()
        // Databases live in the engine's data folder, which outlasts a test.
        sql("DROP DATABASE IF EXISTS shop; DROP DATABASE IF EXISTS shop_site; DROP DATABASE IF EXISTS shop_data;")
        // Clears any error left so far, so that assertNull in a test sees only errors from that
        // test's own calls.
        Stack.clearError()
    }

    @After
    fun tearDown() = runBlocking { Stack.stop().join() }

    /**
     * Runs the mariadb client with the engine's client config. -N drops column headers and stderr
     * is merged, so a count comes back as "1" and an SQL error comes back as text instead of
     * failing.
     */
    private fun sql(query: String): String =
        runBlocking { File(ROOT, "conf/mariadb-client.cnf").let { cnf ->
            ProcessBuilder("mariadb", "--defaults-file=$cnf", "-N", "-e", query).redirectErrorStream(true).start()
                .inputStream.readBytes().decodeToString().trim() } }

    @Test
    fun databasesAreCreatedRefusedAndDropped() = runBlocking {
        // Refused, with the error ending in err_db_name's text.
        Stack.createDatabase("Bad-Name", DbEngine.MARIADB).join()
        assertTrue(Stack.state.value.error!!.endsWith(tr(R.string.err_db_name)))
        Stack.clearError()
        Stack.createDatabase("shop", DbEngine.MARIADB).join()
        assertNull(Stack.state.value.error)
        val db = Stack.state.value.databases.single { it.name == "shop" }
        assertNotNull(db.password)
        Stack.saveSite(site).join()
        Stack.createSiteDatabase(site.name, "shop_site", DbEngine.MARIADB).join()
        assertEquals("shop_site", Stack.state.value.sites.single().dbName)
        // Dropping shop leaves shop_site, which belongs to the site.
        Stack.dropDatabase(db).join()
        assertFalse(Stack.state.value.databases.any { it.name == "shop" })
        assertTrue(Stack.state.value.databases.any { it.name == "shop_site" })
    }

    @Test
    fun backupRestoresFilesAndRowsAndDeletesItsChain() = runBlocking {
        Stack.saveSite(site).join()
        Stack.createSiteDatabase(site.name, "shop_data", DbEngine.MARIADB).join()
        sql("CREATE TABLE shop_data.t (v INT); INSERT INTO shop_data.t VALUES (1);")
        val page = File(Stack.sitePath(site), "page.txt").apply { writeText("one") }
        // The first backup is full; the second, made after page.txt changes, is incremental.
        Stack.backup(site.name).join()
        page.writeText("two")
        // Backups are named by the second they were made in.
        Thread.sleep(1100)
        Stack.backup(site.name).join()
        assertNull(Stack.state.value.error)
        // Sorted by id, which is the second the backup was made, so the full one comes first.
        // Destructuring needs at least two entries.
        val (full, incremental) = Stack.state.value.backups.sortedBy { it.id }
        assertTrue(full.full && full.hasDatabase)
        assertFalse(incremental.full)
        page.writeText("three")
        sql("INSERT INTO shop_data.t VALUES (2);")
        // Restoring the full backup brings page.txt back to "one" and the table back to one row,
        // without the later row 2.
        Stack.restoreBackup(site.name, full.id).join()
        assertNull(Stack.state.value.error)
        assertEquals("one", page.readText())
        assertEquals("1", sql("SELECT COUNT(*) FROM shop_data.t"))
        // Deleting the full backup also deletes the incremental one made after it.
        Stack.deleteBackup(full.id).join()
        assertTrue(Stack.state.value.backups.isEmpty())
        Stack.setBackupPlace("device").join()
        Stack.setAutoBackup(true).join()
        assertEquals("device", Stack.state.value.backupPlace)
        assertTrue(Stack.state.value.autoBackup)
    }

    @Test
    fun cronLoopRunsDueJobsAndSkipsPausedOnes() = runBlocking {
        Stack.addCron("* * * * *", "echo cron-ran").join()
        Stack.addCron("* * * * *", "echo paused-ran").join()
        // last() is the paused-ran job that was just added.
        Stack.setCronEnabled(Stack.state.value.cron.last().id, false).join()
        // A day of the month that isn't today's, with any day of the week: only that day counts.
        Stack.addCron("* * ${LocalDate.now().dayOfMonth % 28 + 1} * *", "echo other-day-ran").join()
        // The loop wakes at the start of each minute.
        val log = File(ROOT, "logs/cron.log").apply { delete() }
        // Allows up to a minute until the loop's next wake, with 15 seconds to spare.
        waitUntil(75) { log.isFile && log.readText().contains("cron-ran") }
        assertFalse(log.readText().contains("paused-ran"))
        // The day computed above is never today: day 5 gives 6, day 28 gives 1, day 31 gives 4.
        assertFalse(log.readText().contains("other-day-ran"))
    }

    @Test
    fun phpMyAdminServesAndItsLoginLinkWorksOnce() = runBlocking {
        Stack.setDbAdmin(true).join()
        assertNull(Stack.state.value.error)
        assertTrue(page(8101)!!.contains("phpMyAdmin"))
        val link = Stack.dbAdminLoginUrl(null, "127.0.0.1")!!
        // Redirects are not followed, so the Location header can be read.
        fun open(url: String) = (URL(url).openConnection() as HttpURLConnection).apply { instanceFollowRedirects = false }
        // A browser's cookies, kept across the redirects.
        CookieHandler.setDefault(CookieManager(null, CookiePolicy.ACCEPT_ALL))
        try {
            // The first use of the link points to server=2, whose page then shows "MariaDB
            // (PanelHost)".
            assertEquals("index.php?server=2", open(link).getHeaderField("Location"))
            assertTrue(URL("http://127.0.0.1:8101/index.php?server=2").readText().contains("MariaDB (PanelHost)"))
            // A second use of the same link points to server=1 instead.
            assertEquals("index.php?server=1", open(link).getHeaderField("Location"))
        } finally {
            CookieHandler.setDefault(null)
        }
        Stack.setDbAdmin(false).join()
        // With the database admin off, nothing answers on 8101.
        assertNull(page(8101))
    }

    @Test
    fun phpIniIsCheckedSavedAndReset() = runBlocking {
        // An unbalanced parenthesis yields a problem text, and a valid line yields null.
        assertNotNull(Stack.checkPhpIni("memory_limit = (256M"))
        assertNull(Stack.checkPhpIni("memory_limit = 200M"))
        Stack.saveSite(site).join()
        File(Stack.sitePath(site), "m.php").writeText("<?php echo ini_get('memory_limit');")
        // m.php prints PHP's memory_limit, so the page shows the saved value.
        Stack.savePhpIni("memory_limit = 200M").join()
        assertEquals("200M", URL("http://127.0.0.1:8183/m.php").readText())
        // Saving null resets php.ini, and the limit returns to 256M.
        Stack.savePhpIni(null).join()
        assertEquals("256M", URL("http://127.0.0.1:8183/m.php").readText())
    }

    @Test
    fun servicesAndLogsShowInTheState() = runBlocking {
        Stack.saveSite(site).join()
        Stack.refresh()
        // Total traffic before the page fetch, compared with the total at the end.
        val before = Stack.state.value.traffic.total.all.total
        assertNotNull(page(site.port))
        // The phone's clock moves on between two samples. The app's own refreshes sample too, at times on
        // the same clock reading as this one, so the clock moves on until a sample has a CPU figure.
        var s = Stack.state.value
        waitUntil(10) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(200))
            Stack.refresh()
            s = Stack.state.value
            s.usage?.cpu != null
        }
        assertEquals(true, s.services["nginx"])
        assertEquals(true, s.services["php"])
        assertNotNull(Stack.serviceLog("mariadb"))
        assertNull(Stack.serviceLog("unknown"))
        val usage = s.usage!!
        assertNotNull(usage.cpu)
        // getValue fails if mariadb has no RAM entry.
        assertTrue(usage.serverRam > 0 && usage.ramByService.getValue("mariadb") > 0)
        assertTrue(usage.phoneRamTotal > usage.phoneRamUsed && usage.phoneRamUsed > 0)
        assertTrue(s.traffic.total.all.total > before)
    }
}
