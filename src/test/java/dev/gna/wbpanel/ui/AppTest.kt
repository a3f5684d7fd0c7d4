/*
 * Drives MainActivity through Compose. HostRule has order 0, so the stack gets this test's context
 * before the activity rule launches the screen. One test checks that Home's status text follows
 * whether the engine is installed and that back returns from Services. The other turns the web
 * admin on, opens a pairing request over HTTP and approves it in the app's dialog.
 */
package dev.gna.wbpanel.ui

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import dev.gna.wbpanel.MainActivity
import dev.gna.wbpanel.R
import dev.gna.wbpanel.hosting.HostRule
import dev.gna.wbpanel.hosting.Stack
import dev.gna.wbpanel.service.ServerService
import dev.gna.wbpanel.tr
import dev.gna.wbpanel.webadmin.http
import org.json.JSONObject
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppTest {
    @get:Rule(order = 0)
    val host = HostRule()

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun homeShowsTheStackAndTilesOpenTheirScreens() {
        // The engine may be installed on this machine already: Home shows whichever the stack says.
        val status = tr(if (Stack.state.value.installed) R.string.server_stopped else R.string.engine_missing)
        compose.onNodeWithText(status).assertExists()
        compose.onNodeWithText(tr(R.string.services)).performScrollTo().performClick()
        compose.onNodeWithText(tr(R.string.services_footer)).assertExists()
        // Back goes through the activity's back dispatcher on the UI thread, the same path a
        // system back press takes.
        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        compose.onNodeWithText(status).assertExists()
    }

    @Test
    fun pairingDialogApprovesThePendingBrowser() {
        ServerService.setWebAdmin(compose.activity, true)
        try {
            val id = JSONObject(http("POST", "/api/pair").text).getString("id")
            // Setting the pending id shows the dialog. Confirming must close it and mark the
            // request approved on the server.
            ServerService.pairRequest.value = id
            compose.onNodeWithText(tr(R.string.pairing_title)).assertExists()
            compose.onNodeWithText(tr(R.string.pairing_confirm)).performClick()
            compose.onNodeWithText(tr(R.string.pairing_title)).assertDoesNotExist()
            assertTrue(JSONObject(http("GET", "/api/pair/$id").text).getBoolean("approved"))
        } finally {
            // Turned off in finally, so a failed assertion does not leave the web admin running
            // for later tests.
            ServerService.setWebAdmin(compose.activity, false)
        }
    }
}
