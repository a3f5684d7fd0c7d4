/*
 * Robolectric tests that start the web admin panel with ServerService.setWebAdmin before each test
 * and stop it afterwards, then talk to it over real loopback HTTP through the http helper. Most
 * API calls need a session cookie, which login gets by posting the stored web password, plus the
 * X-Requested-With header. The tests cover login, static page serving, the session and header
 * checks, phone-approved pairing, site state and files, a Cloudflare cert upload, and turning the
 * panel off.
 */
package dev.gna.wbpanel.webadmin

import android.content.Context
import android.util.Base64
import dev.gna.wbpanel.R
import dev.gna.wbpanel.Settings
import dev.gna.wbpanel.hosting.ServerType
import dev.gna.wbpanel.hosting.ROOT
import dev.gna.wbpanel.hosting.Site
import dev.gna.wbpanel.hosting.Stack
import dev.gna.wbpanel.hosting.Store
import dev.gna.wbpanel.hosting.freshStack
import dev.gna.wbpanel.service.ServerService
import dev.gna.wbpanel.tr
import java.io.File
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Holds the status, the body, and only the name=value part of Set-Cookie, so the cookie can be
 * sent back unchanged as a Cookie header.
 */
class Reply(val code: Int, val text: String, val cookie: String?)

/** One HTTP call to the panel on this machine's loopback. */
fun http(method: String, path: String, body: String? = null, cookie: String? = null, csrf: Boolean = true): Reply {
    val c = URL("http://127.0.0.1:${WebAdmin.PORT}$path").openConnection() as HttpURLConnection
    c.requestMethod = method
    cookie?.let { c.setRequestProperty("Cookie", it) }
    /**
     * The header is sent by default, so a test passes csrf = false to see the request refused.
     */
    if (csrf) c.setRequestProperty("X-Requested-With", "wbpanel")
    if (body != null) {
        c.doOutput = true
        c.setRequestProperty("Content-Type", "application/json")
        c.outputStream.use { it.write(body.toByteArray()) }
    }
    /**
     * HttpURLConnection throws when inputStream is read on a 4xx or 5xx status, so error bodies
     * come from errorStream; that stream may be null, which orEmpty turns into an empty string.
     */
    val stream = if (c.responseCode < 400) c.inputStream else c.errorStream
    val text = stream?.use { it.readBytes().decodeToString() }.orEmpty()
    /**
     * substringBefore(';') drops cookie attributes such as Path; the cookie is null when the reply
     * set none.
     */
    return Reply(c.responseCode, text, c.getHeaderField("Set-Cookie")?.substringBefore(';'))
}

@RunWith(RobolectricTestRunner::class)
class WebAdminTest {
    private lateinit var ctx: Context

    @Before
    fun setUp() {
        ctx = freshStack()
        // Every test starts with the panel switched on, and tearDown switches it off again.
        ServerService.setWebAdmin(ctx, true)
    }

    @After
    fun tearDown() = ServerService.setWebAdmin(ctx, false)

    /**
     * The !! makes a test fail at once if a login reply carries no cookie.
     */
    private fun login(): String =
        http("POST", "/api/login", JSONObject().put("password", Settings.webPassword(ctx)).toString()).cookie!!

    @Test
    fun loginTakesOnlyThePassword() {
        val wrong = http("POST", "/api/login", """{"password":"nope"}""")
        assertEquals(401, wrong.code)
        val right = http("POST", "/api/login", JSONObject().put("password", Settings.webPassword(ctx)).toString())
        assertEquals(204, right.code)
        assertEquals(200, http("GET", "/api/state", cookie = right.cookie).code)
    }

    @Test
    fun panelPageAndScriptsAreServed() {
        assertTrue(http("GET", "/").text.contains("<html lang=\"en\">"))
        assertTrue(http("GET", "/app.js").text.contains("/api/state"))
        assertTrue(http("GET", "/i18n.js").text.contains("TEXTS"))
        assertEquals(200, http("GET", "/app.css").code)
    }

    @Test
    fun apiNeedsSessionAndCsrfHeader() {
        assertEquals(401, http("POST", "/api/clear-error", "{}").code)
        // A doubled slash still lands on a protected route and gets 401, not the page.
        assertEquals(401, http("GET", "//api/state").code)
        val cookie = login()
        // With a valid session but no header the answer is 403, which keeps it apart from the 401
        // for a missing session.
        assertEquals(403, http("POST", "/api/clear-error", "{}", cookie, csrf = false).code)
        assertEquals(200, http("POST", "/api/clear-error", "{}", cookie).code)
    }

    @Test
    fun pairingApprovedOnThePhoneGivesTheSession() {
        // Pairing starts without a session; polling reports approved false until
        // ServerService.approvePairing is called, and then the poll reply carries the session
        // cookie.
        val id = JSONObject(http("POST", "/api/pair").text).getString("id")
        assertTrue(http("GET", "/api/pair/$id/qr.svg").text.startsWith("<svg"))
        assertFalse(JSONObject(http("GET", "/api/pair/$id").text).getBoolean("approved"))
        assertNotNull(ServerService.pendingPairing(id))
        assertTrue(ServerService.approvePairing(id))
        val poll = http("GET", "/api/pair/$id")
        assertTrue(JSONObject(poll.text).getBoolean("approved"))
        assertEquals(200, http("GET", "/api/state", cookie = poll.cookie).code)
    }

    @Test
    fun stateAndSiteFilesAreServed() {
        // Creating a site needs the engine: this one is written as the store keeps it.
        val site = Site("demo.test", 8181, ServerType.NGINX, php = true)
        Store(ctx).saveSites(listOf(site))
        Stack.siteFolder(site).apply { mkdirs() }.resolve("index.php").writeText("<?php echo 1;")
        Stack.refresh()
        val cookie = login()
        val state = JSONObject(http("GET", "/api/state", cookie = cookie).text)
        assertFalse(state.getBoolean("running"))
        assertEquals("demo.test", state.getJSONArray("sites").getJSONObject(0).getString("name"))
        val files = JSONArray(http("GET", "/api/files/demo.test?path=", cookie = cookie).text)
        assertTrue((0 until files.length()).any { files.getJSONObject(it).getString("name").startsWith("index.") })
        // A site name that is not in the store is rejected with 400.
        assertEquals(400, http("GET", "/api/files/other.test?path=", cookie = cookie).code)
        val missing = http("GET", "/api/files/demo.test/download?path=&name=gone.php", cookie = cookie)
        // A missing file is reported as 400 with the localized err_not_file text naming the file.
        assertEquals(400 to tr(R.string.err_not_file, "gone.php"), missing.code to JSONObject(missing.text).getString("error"))
    }

    @Test
    fun cloudflareCertFromTheBrowserLogsInAtOnce() {
        // The cert file is deleted and the stack refreshed, so a logged-in state can only come
        // from the upload below.
        File(ROOT, ".cloudflared/cert.pem").delete()
        Stack.refresh()
        // The cert body is base64 JSON with zoneID, accountID and apiToken, wrapped in ARGO TUNNEL
        // TOKEN armor lines.
        val claims = Base64.encodeToString("""{"zoneID":"z","accountID":"acct","apiToken":"t"}""".toByteArray(), Base64.DEFAULT)
        val cert = "-----BEGIN ARGO TUNNEL TOKEN-----\n$claims-----END ARGO TUNNEL TOKEN-----\n"
        val cookie = login()
        assertEquals(200, http("POST", "/api/cloudflare/login", JSONObject().put("data", cert).put("expectedId", "").toString(), cookie).code)
        assertTrue(JSONObject(http("GET", "/api/state", cookie = cookie).text).getBoolean("cloudflareLoggedIn"))
    }

    @Test
    fun webAdminSwitchStartsAndStopsThePanel() {
        assertTrue(ServerService.webRunning.value)
        assertNotNull(http("GET", "/api/state").code)
        ServerService.setWebAdmin(ctx, false)
        assertFalse(ServerService.webRunning.value)
        // Once the panel is stopped nothing listens on the port, so the connection is refused.
        assertTrue(runCatching { http("GET", "/api/state") }.exceptionOrNull() is ConnectException)
    }
}
