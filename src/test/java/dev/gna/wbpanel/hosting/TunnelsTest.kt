/*
 * Exercises Cloudflare tunnels for sites: quick tunnels that give a site a trycloudflare.com
 * address, named tunnels set from a token, and the login certificate flow. Setup deletes the
 * .cloudflared folder under ROOT and starts the stack. Teardown removes the dashboard file the
 * tests write and stops the stack. Most checks poll with waitUntil and Stack.refresh, because the
 * tunnel processes report back asynchronously and the state shows their results only after a later
 * refresh.
 */
package dev.gna.wbpanel.hosting

import android.content.Context
import android.util.Base64
import dev.gna.wbpanel.Settings
import dev.gna.wbpanel.webadmin.Tunnel
import java.io.File
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Quick and named Cloudflare tunnels and the Cloudflare login, with the cloudflared stand-in. */
@RunWith(RobolectricTestRunner::class)
class TunnelsTest {
    private lateinit var ctx: Context
    /**
     * This is the tunnel id carried by the tokens this class builds, and the named-tunnel tests
     * expect the state to report it back.
     */
    private val tunnelId = "6ff42ae2-765d-4adf-8112-31c55c1551ef"

    @Before
    fun setUp() {
        File(ROOT, ".cloudflared").deleteRecursively()
        ctx = startedStack()
    }

    @After
    fun tearDown() = runBlocking {
        File("stubs/build/cloudflare-dashboard.txt").delete()
        Stack.stop().join()
    }

    /**
     * Builds a token as URL-safe base64 of a small JSON object that holds the given id under t, on
     * one line and without padding. The same id always gives the same string, which lets the test
     * compare it with the saved setting.
     */
    private fun token(id: String) = Base64.encodeToString(
        JSONObject().put("a", "acct").put("t", id).put("s", "c2VjcmV0").toString().toByteArray(),
        Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)

    @Test
    fun siteGetsAQuickTunnelAddress() = runBlocking {
        val site = Site("pub.test", 8184, ServerType.NGINX, php = true)
        Stack.saveSite(site).join()
        Stack.setTunnel(site.name, true).join()
        waitUntil(20) { Stack.refresh(); Stack.state.value.tunnels[site.name] != null }
        assertTrue(Stack.state.value.tunnels.getValue(site.name).matches(Regex("https://[a-z0-9-]+\\.trycloudflare\\.com")))
    }

    @Test
    fun dashboardHostnameGivesTheSiteItsDomainAndStopsItsQuickTunnel() = runBlocking {
        val site = Site("blog.test", 8185, ServerType.NGINX, php = true)
        Stack.saveSite(site).join()
        Stack.setTunnel(site.name, true).join()
        // The quick tunnel's pid file. Its appearance shows the tunnel started, and its removal
        // shows that the hostname route stopped it.
        val quick = File(ROOT, "run/wbpanel/tunnel-blog_test.pid")
        waitUntil(20) { quick.isFile }
        // Maps blog.example.com to the site's port 8185. Once the token is set, the site's domains
        // and its tunnel address should both become that https address.
        File("stubs/build/cloudflare-dashboard.txt").writeText("blog.example.com http://localhost:8185\n")
        Stack.setTunnelToken(token(tunnelId)).join()
        waitUntil(20) { Stack.refresh(); Stack.state.value.domains[site.name] == listOf("https://blog.example.com") }
        waitUntil(20) { !quick.exists() }
        assertEquals("https://blog.example.com", Stack.state.value.tunnels[site.name])
    }

    @Test
    fun namedTunnelTokenIsParsedAndConnects() = runBlocking {
        Stack.setTunnelToken("cloudflared service install ${token(tunnelId)}").join()
        assertNull(Stack.state.value.error)
        assertEquals(tunnelId, Stack.state.value.namedTunnelId)
        // Waits until the cloudflared service runs, no named-tunnel error is reported, and the
        // status equals the connected text in one of its translations.
        waitUntil(20) { Stack.refresh(); Stack.state.value.services["cloudflared"] == true && Stack.state.value.namedTunnelError == null &&
            Stack.state.value.namedTunnel in dev.gna.wbpanel.Texts.all(dev.gna.wbpanel.R.string.tunnel_connected) }
        // A string that does not parse as a token leaves the saved token unchanged.
        Stack.setTunnelToken("not a token").join()
        assertEquals(token(tunnelId), Settings.tunnelToken(ctx))
        // A new token's tunnel starts with a log of its own.
        val other = "0c5e1d2a-47b3-4f1e-9a6b-2d8e3f4a5b6c"
        Stack.setTunnelToken(token(other)).join()
        // Switching tokens restarts cloudflared. The old tunnel id must then be absent from the
        // log, which shows the log was started afresh.
        waitUntil(20) { "Registered tunnel connection" in File(ROOT, "logs/cloudflared.log").readText() }
        assertFalse(tunnelId in File(ROOT, "logs/cloudflared.log").readText())
    }

    @Test
    fun cloudflareLoginShowsItsAddressThenTheCertResolvesTunnelIds() = runBlocking {
        Stack.startCloudflareLogin().join()
        val firstUrl = Stack.state.value.cloudflareLoginUrl!!
        assertTrue(firstUrl.startsWith("https://dash.cloudflare.com/argotunnel"))
        val claims = Base64.encodeToString("""{"zoneID":"z","accountID":"acct","apiToken":"t"}""".toByteArray(), Base64.DEFAULT)
        val cert = "-----BEGIN ARGO TUNNEL TOKEN-----\n$claims-----END ARGO TUNNEL TOKEN-----\n"
        // The certificate's claims carry accountID acct, so saving it while expecting another
        // account is refused.
        assertFalse(Tunnel.saveLoginCert(ctx, cert, "someone-else"))
        assertTrue(Tunnel.saveLoginCert(ctx, cert, "acct"))
        Stack.refresh()
        assertTrue(Stack.state.value.cloudflareLoggedIn)
        // With a login certificate saved, a bare tunnel id is enough to select the named tunnel.
        Stack.setTunnelToken(tunnelId).join()
        assertEquals(tunnelId, Stack.state.value.namedTunnelId)
        Stack.cloudflareLogout().join()
        assertFalse(Stack.state.value.cloudflareLoggedIn)
        // Logging in again shows the new run's address.
        Stack.startCloudflareLogin().join()
        // Each login run gets its own address, so a second start must not show the first one
        // again.
        assertNotEquals(firstUrl, Stack.state.value.cloudflareLoginUrl!!)
    }
}
