/*
 * Runs the Apache and OpenLiteSpeed add-ons through Stack on a fresh installed engine, using
 * archives from stubs/build/addons copied into the add-ons folder. The Apache test takes one
 * add-on through a rejected archive, a good install, a refused removal while a site uses it, an
 * unpack by a new engine version and a final removal. The OpenLiteSpeed test installs that add-on
 * and serves a PHP site on 8195.
 */
package dev.gna.wbpanel.hosting

import dev.gna.wbpanel.R
import dev.gna.wbpanel.tr
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The Apache add-on from the add-ons folder (stubs/setup.sh builds it and its catalog entry). */
@RunWith(RobolectricTestRunner::class)
class AddonsTest {
    @After
    fun tearDown() = runBlocking { Stack.stop().join() }

    @Test
    fun addonIsCheckedInstalledKeptWhileInUseAndUnpackedAgainWithTheEngine() = runBlocking {
        freshStack()
        File(ROOT, "home").deleteRecursively()
        installedEngine()
        // Removed first so the install below starts without Apache.
        Stack.removeAddon("apache").join()
        Stack.clearError()
        val archive = File("stubs/build/addons/apache.tar.gz")
        val copy = File(Stack.addonsFolder().apply { mkdirs() }, "apache.tar.gz")
        // One extra zero byte changes the archive's contents, so the install fails the hash check
        // and the error ends with err_addon_hash naming apache.tar.gz.
        copy.writeBytes(archive.readBytes() + 0)
        Stack.installAddon("apache").join()
        assertTrue(Stack.state.value.error!!.endsWith(tr(R.string.err_addon_hash, copy.name)))
        Stack.clearError()

        archive.copyTo(copy, overwrite = true)
        Stack.installAddon("apache").join()
        assertNull(Stack.state.value.error)
        assertEquals("2.4.65", Stack.state.value.addons.single { it.name == "apache" }.installed)
        assertTrue(ServerType.APACHE in Stack.state.value.available)

        val site = Site("ap.test", 8191, ServerType.APACHE, php = true)
        Stack.start().join()
        Stack.saveSite(site).join()
        assertTrue(page(8191)!!.contains(tr(R.string.index_working)))
        assertEquals(true, Stack.state.value.services["apache"])
        // The removal is refused with err_addon_in_use naming ap.test, because the site still uses
        // Apache.
        Stack.removeAddon("apache").join()
        assertTrue(Stack.state.value.error!!.endsWith(tr(R.string.err_addon_in_use, site.name)))
        Stack.clearError()
        Stack.removeSite(site.name, deleteFiles = true).join()

        // A new engine version unpacks the installed add-ons again.
        File(ROOT, "usr/.wbpanel-engine").delete()
        // With the engine's marker file deleted, install runs again and unpacks Apache's httpd
        // back into usr/bin.
        Stack.install().join()
        assertTrue(File(ROOT, "usr/bin/httpd").isFile)
        Stack.removeAddon("apache").join()
        assertNull(Stack.state.value.error)
        // Once no site uses the add-on, removal succeeds and deletes httpd.
        assertFalse(File(ROOT, "usr/bin/httpd").exists())
    }

    @Test
    fun openLiteSpeedAddonServesASite() = runBlocking {
        freshStack()
        File(ROOT, "home").deleteRecursively()
        installedEngine()
        File("stubs/build/addons/openlitespeed.tar.gz").copyTo(File(Stack.addonsFolder().apply { mkdirs() }, "openlitespeed.tar.gz"), true)
        Stack.installAddon("openlitespeed").join()
        assertTrue(ServerType.LITESPEED in Stack.state.value.available)
        Stack.start().join()
        val site = Site("ls.test", 8195, ServerType.LITESPEED, php = true)
        Stack.saveSite(site).join()
        assertTrue(page(8195)!!.contains(tr(R.string.index_working)))
        assertEquals(true, Stack.state.value.services["litespeed"])
        Stack.removeSite(site.name, deleteFiles = true).join()
        Stack.removeAddon("openlitespeed").join()
        assertNull(Stack.state.value.error)
    }
}
