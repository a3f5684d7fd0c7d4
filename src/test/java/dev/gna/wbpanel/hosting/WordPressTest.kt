/*
 * Tests the app's WordPress jobs. Setup starts the stack, saves the site without a database,
 * creates wp_test for it, writes a minimal wp-config.php and a themes folder, and refreshes so
 * that the state lists the site as WordPress. Teardown drops wp_test and stops the stack, so each
 * test starts from the same database. The install test uses a second site and drops whatever
 * database the install created. That drop sits in a finally block, so it runs even when an
 * assertion fails.
 */
package dev.gna.wbpanel.hosting

import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * WordPress jobs. The install downloads from the stand-in of wordpress.org (stubs/wordpress-org); the
 * other jobs run on a site that holds the part of a WordPress tree that the app reads (wp-config.php,
 * wp-content) with its database.
 */
@RunWith(RobolectricTestRunner::class)
class WordPressTest {
    private val site = Site("wp.test", 8193, ServerType.NGINX, php = true, dbName = "wp_test")
    private lateinit var dir: File

    @Before
    fun setUp() = runBlocking {
        startedStack()
        // The site is saved with no dbName, so createSiteDatabase is what links wp_test to it, and
        // uninstall is later expected to clear that link.
        Stack.saveSite(site.copy(dbName = null)).join()
        Stack.createSiteDatabase(site.name, "wp_test", DbEngine.MARIADB).join()
        dir = File(Stack.sitePath(site))
        File(dir, "wp-config.php").writeText("<?php define('DB_NAME', 'wp_test');")
        File(dir, "wp-content/themes").mkdirs()
        // Rebuilds the state from the files just written, so the first test can find the site in
        // the wordpress set.
        Stack.refresh()
    }

    @After
    fun tearDown() = runBlocking {
        Stack.dropDatabase(Database("wp_test", null)).join()
        Stack.stop().join()
    }

    @Test
    fun loginLinkAndLocalOnlyAdminPlugInToTheSite() = runBlocking {
        assertTrue(site.name in Stack.state.value.wordpress)
        val link = Stack.wordPressLoginUrl(site.name, "192.168.1.5")
        assertTrue(link.startsWith("http://192.168.1.5:8193/?panelhost_login="))
        // The token is everything after the first '=' in the link, and the same string names a
        // file under tmp/autologin.
        val token = link.substringAfter('=')
        assertTrue(File(ROOT, "tmp/autologin/$token").isFile)
        assertTrue(File(dir, "wp-content/mu-plugins/panelhost-autologin.php").readText().contains(site.id))
        // Turning local-only admin on writes its mu-plugin file, and turning it off must delete
        // that file again.
        Stack.setAdminLocal(site.name, true).join()
        assertTrue(File(dir, "wp-content/mu-plugins/panelhost-admin-local.php").isFile)
        Stack.setAdminLocal(site.name, false).join()
        assertFalse(File(dir, "wp-content/mu-plugins/panelhost-admin-local.php").exists())
    }

    @Test
    fun uninstallBacksUpThenRemovesFilesAndDatabase() = runBlocking {
        Stack.uninstallWordPress(site.name).join()
        assertNull(Stack.state.value.error)
        assertFalse(File(dir, "wp-config.php").exists())
        assertFalse(Stack.state.value.databases.any { it.name == "wp_test" })
        assertNull(Stack.state.value.sites.single().dbName)
        // Exactly one backup of this site that includes its database must exist after uninstall.
        assertEquals(1, Stack.state.value.backups.count { it.site == site.id && it.hasDatabase })
        assertFalse(site.name in Stack.state.value.wordpress)
    }

    @Test
    fun installDownloadsWordPressUpToItsInstallerAndLoginLink() = runBlocking {
        val other = Site("new-wp.test", 8194, ServerType.NGINX, php = true)
        Stack.saveSite(other, installWordPress = true).join()
        assertNull(Stack.state.value.error)
        assertTrue(other.name in Stack.state.value.wordpress)
        val db = Stack.state.value.sites.single { it.name == other.name }.dbName!!
        try {
            assertTrue(Stack.state.value.databases.any { it.name == db })
            // The front page of the fresh install must point to the installer's second step.
            assertTrue(page(other.port)!!.contains("install.php?step=2"))
            assertTrue(Stack.wordPressLoginUrl(other.name).startsWith("http://127.0.0.1:8194/?panelhost_login="))
        } finally {
            Stack.dropDatabase(Database(db, null)).join()
        }
    }
}
