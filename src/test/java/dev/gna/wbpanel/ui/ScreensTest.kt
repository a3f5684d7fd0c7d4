/*
 * UI tests over MainActivity with native graphics, so each screen can be drawn into a bitmap. The
 * host rule saves one site before Stack.init, installs the engine, writes the site's index.php and
 * refreshes. Only after that does the compose rule start the activity. Tests navigate with open,
 * which scrolls to the first node with a label and clicks it, and with back, which uses the back
 * dispatcher. backLabel asserts the '‹ ' label naming the screen that back returns to. The tests
 * check every screen, site validation, the file manager, cron, database deletion and the autostart
 * switch against Stack and Store.
 */
package dev.gna.wbpanel.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import dev.gna.wbpanel.MainActivity
import dev.gna.wbpanel.R
import dev.gna.wbpanel.Settings
import dev.gna.wbpanel.hosting.DbEngine
import dev.gna.wbpanel.hosting.ServerType
import dev.gna.wbpanel.hosting.Site
import dev.gna.wbpanel.hosting.Stack
import dev.gna.wbpanel.hosting.Store
import dev.gna.wbpanel.hosting.installedEngine
import dev.gna.wbpanel.hosting.newProcess
import dev.gna.wbpanel.hosting.waitUntil
import dev.gna.wbpanel.tr
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ScreensTest {
    private val site = Site("demo.test", 8181, ServerType.NGINX, php = true)
    /**
     * A getter, so each use asks for the application context again instead of holding one from
     * construction.
     */
    private val ctx get() = ApplicationProvider.getApplicationContext<Context>()

    /** An installed engine with one site, before the app starts. */
    @get:Rule(order = 0)
    val host = object : ExternalResource() {
        override fun before() {
            // Stored before the stack starts, so that no refresh of its start reads the sites without it.
            Store(newProcess()).saveSites(listOf(site))
            Stack.init(ctx)
            installedEngine()
            // Recreates the site folder empty with a single index.php, which the file manager
            // checks expect to list.
            File(Stack.sitePath(site)).apply { deleteRecursively(); mkdirs() }.resolve("index.php").writeText("<?php echo 1;")
            Stack.refresh()
        }
    }

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * onFirst is used because a label can match more than one node. Scrolling first lets the click
     * reach rows below the visible part of the screen.
     */
    private fun open(label: String) = compose.onAllNodesWithText(label).onFirst().performScrollTo().performClick()
    private fun back() = compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
    private fun backLabel(screen: Int) = compose.onNodeWithText("‹ " + tr(screen)).assertExists()
    /**
     * Picks the i-th editable text field in tree order. In the site form, 0 takes the name and 1
     * the port.
     */
    private fun field(i: Int) = compose.onAllNodes(hasSetTextAction())[i]

    /** What the screen shows now, saved as target/screens/<name>.png. */
    private fun shot(name: String) {
        // Writes one PNG per name under target/screens, replacing an older file of that name.
        val png = File("target/screens").apply { mkdirs() }.resolve("$name.png")
        val view = compose.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        // Drawing runs on the UI thread into a bitmap the size of the decor view. Compression to
        // PNG at quality 100 follows on the test thread.
        compose.runOnUiThread { view.draw(Canvas(bitmap)) }
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    @Test
    fun everyScreenOpensFromItsTileOrRow() {
        // Each tile is opened from Home, saved under its resource entry name and closed. The app
        // title showing again proves that back returned to Home.
        for (tile in listOf(R.string.sites, R.string.databases, R.string.cron_jobs, R.string.tunnel, R.string.services,
            R.string.php_ini, R.string.backups, R.string.mail, R.string.traffic, R.string.log, R.string.settings)) {
            open(tr(tile))
            backLabel(R.string.home)
            shot(ctx.resources.getResourceEntryName(tile))
            back()
            compose.onNodeWithText("PanelHost").assertExists()
        }
        // The WordPress tile has a literal label, so it is opened by that text instead of a string
        // resource.
        open("WordPress")
        backLabel(R.string.home)
        shot("wordpress")
        back()
        open(tr(R.string.sites))
        open(site.name)
        backLabel(R.string.sites)
        shot("site")
        open(tr(R.string.file_manager))
        compose.onNodeWithText("index.php").assertExists()
        shot("files")
        // Three backs leave the file manager, the site and the sites list, ending on Home before
        // settings is opened.
        back(); back(); back()
        open(tr(R.string.settings))
        open(tr(R.string.licenses_and_source))
        backLabel(R.string.settings)
        shot("licenses")
    }

    @Test
    fun newSiteIsValidatedThenCreated() {
        open(tr(R.string.sites))
        compose.onNodeWithContentDescription(tr(R.string.new_site)).performClick()
        // The name is left empty and the port set to 8185, so save must show the exact message
        // Stack.validate gives for that site.
        field(1).performTextClearance()
        field(1).performTextInput("8185")
        compose.onNodeWithText(tr(R.string.save)).performClick()
        compose.onNodeWithText(Stack.validate(Site("", 8185, ServerType.NGINX, php = true))!!).assertExists()
        field(0).performTextInput("new.test")
        field(1).performTextClearance()
        // Port 8181 is the stored demo site's, so the screen must show the message validate
        // returns for this name and port.
        field(1).performTextInput("8181")
        compose.onNodeWithText(tr(R.string.save)).performClick()
        compose.onNodeWithText(Stack.validate(Site("new.test", 8181, ServerType.NGINX, php = true))!!).assertExists()
        field(1).performTextClearance()
        field(1).performTextInput("8185")
        compose.onNodeWithText(tr(R.string.save)).performClick()
        // The site counts as created only once Store holds it with the final port, 8185.
        waitUntil { Store(ctx).sites().any { it.name == "new.test" && it.port == 8185 } }
    }

    @Test
    fun filesAreListedCreatedAndRenamed() {
        open(tr(R.string.sites))
        open(site.name)
        open(tr(R.string.file_manager))
        compose.onNodeWithText("index.php").assertExists()
        compose.onNodeWithContentDescription(tr(R.string.add)).performClick()
        compose.onNodeWithText(tr(R.string.new_folder)).performClick()
        field(0).performTextInput("docs")
        compose.onNodeWithText(tr(R.string.save)).performClick()
        // The folder appears asynchronously, so the test waits up to ten seconds for its row
        // before using it.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("docs").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription(tr(R.string.options_for, "docs")).performClick()
        compose.onNodeWithText(tr(R.string.rename)).performClick()
        field(0).performTextClearance()
        field(0).performTextInput("notes")
        compose.onNodeWithText(tr(R.string.save)).performClick()
        compose.waitUntil(10_000) { compose.onAllNodesWithText("notes").fetchSemanticsNodes().isNotEmpty() }
        assertTrue(File(Stack.sitePath(site), "notes").isDirectory)
        assertFalse(File(Stack.sitePath(site), "docs").exists())
    }

    @Test
    fun cronJobIsAddedAndToggled() {
        open(tr(R.string.cron_jobs))
        compose.onNodeWithContentDescription(tr(R.string.new_job)).performClick()
        field(0).performTextInput("php tick.php")
        compose.onNodeWithText(tr(R.string.save)).performClick()
        waitUntil { Stack.state.value.cron.isNotEmpty() }
        // Only the command was typed, so the job keeps the form's default schedule, which this
        // assertion expects to be every five minutes.
        assertEquals("*/5 * * * *", Stack.state.value.cron.single().schedule)
        compose.onNodeWithContentDescription(tr(R.string.cron_active_switch)).performScrollTo().performClick()
        waitUntil { !Stack.state.value.cron.single().enabled }
    }

    @Test
    fun siteDatabaseIsDeletedOnlyAfterItsConfirmation() = runBlocking {
        Stack.start().join()
        // A demo_db left by an earlier run is dropped first, so the create starts clean.
        Stack.state.value.databases.find { it.name == "demo_db" }?.let { Stack.dropDatabase(it).join() }
        Stack.createSiteDatabase(site.name, "demo_db", DbEngine.MARIADB).join()
        try {
            open(tr(R.string.databases))
            open("demo_db")
            open(tr(R.string.delete_database))
            compose.onNodeWithText(tr(R.string.delete_database_title, "demo_db", DbEngine.MARIADB.label)).assertExists()
            compose.onNodeWithText(tr(R.string.database_used_by, site.name)).assertExists()
            // Cancel must leave the database in place; only the second delete, which is confirmed,
            // removes it.
            compose.onNodeWithText(tr(R.string.cancel)).performClick()
            assertTrue(Stack.state.value.databases.any { it.name == "demo_db" })
            open(tr(R.string.delete_database))
            compose.onNodeWithText(tr(R.string.delete)).performClick()
            waitUntil { Stack.state.value.databases.none { it.name == "demo_db" } }
        } finally {
            // Stopped in finally, so the stack stops even when an assertion fails.
            Stack.stop().join()
        }
    }

    @Test
    fun preferencesSwitchAutostart() {
        val before = Settings.autostart(ctx)
        open(tr(R.string.settings))
        // The first toggleable node on the settings screen is taken as the autostart switch, and
        // one click must flip the stored value.
        compose.onAllNodes(isToggleable()).onFirst().performClick()
        assertEquals(!before, Settings.autostart(ctx))
    }
}
