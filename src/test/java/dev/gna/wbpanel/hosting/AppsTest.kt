/*
 * Tests app sites and Git deployment on a started stack, which setUp gives each test and tearDown
 * stops. The first test saves a Node.js site and a Python site, then checks that they answer, show
 * as running and log a second start after restartApp. The second builds a Git repository, serves
 * it through git http-backend behind Python's CGI web server on 8198, and deploys it to an nginx
 * site.
 */
package dev.gna.wbpanel.hosting

import dev.gna.wbpanel.R
import dev.gna.wbpanel.tr
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** App sites (Node.js, Python) and deploying a site from Git, on the stand-in host. */
@RunWith(RobolectricTestRunner::class)
class AppsTest {
    @Before
    fun setUp() {
        startedStack()
    }

    @After
    fun tearDown() = runBlocking { Stack.stop().join() }

    @Test
    fun nodeAndPythonSitesRunAsAppsAndRestart() = runBlocking {
        val node = Site("node.test", 8186, ServerType.NODE, php = false)
        val python = Site("py.test", 8187, ServerType.PYTHON, php = false)
        Stack.saveSite(node).join()
        Stack.saveSite(python).join()
        assertNull(Stack.state.value.error)
        // App processes start in the background, so the pages are polled for up to 30 seconds.
        waitUntil(30) { page(8186) != null && page(8187) != null }
        assertTrue(page(8186)!!.contains("Node.js"))
        assertTrue(page(8187)!!.contains("Python"))
        assertEquals(mapOf("node.test" to true, "py.test" to true), Stack.state.value.apps)
        Stack.restartApp(node.name).join()
        waitUntil(30) { page(8186) != null }
        // One "Listening on port" line comes from the first start and one from the restart, so the
        // log must be kept across restarts.
        assertTrue(Stack.appLog(node.name).lines().count { it.startsWith("Listening on port") } >= 2)
    }

    @Test
    fun siteIsDeployedFromAGitRepository() = runBlocking {
        // A repository served over http on this machine, as a Git host would.
        val served = Files.createTempDirectory("git").toFile().apply { setReadable(true, false); setExecutable(true, false) }
        val work = File(served, "work").apply { mkdirs() }
        // Any non-zero exit of git fails the test through check.
        fun git(vararg args: String, dir: File = work) =
            check(ProcessBuilder("git", *args).directory(dir).inheritIO().start().waitFor() == 0)
        git("init", "-q", "-b", "main")
        File(work, "index.html").writeText("<h1>from git</h1>")
        git("-c", "user.name=t", "-c", "user.email=t@t", "add", ".")
        git("-c", "user.name=t", "-c", "user.email=t@t", "commit", "-q", "-m", "first")
        // The bare copy in served/site.git is the repository that the http backend exports.
        git("clone", "-q", "--bare", work.path, File(served, "site.git").path, dir = served)
        // Git's own http backend, behind a CGI web server.
        File(served, "cgi-bin").mkdirs()
        File(served, "cgi-bin/git").apply {
            // The CGI server runs scripts as nobody, who doesn't own the repository.
            writeText("#!/bin/sh\nGIT_CONFIG_COUNT=1 GIT_CONFIG_KEY_0=safe.directory GIT_CONFIG_VALUE_0='*' " +
                "GIT_PROJECT_ROOT='${served.path}' GIT_HTTP_EXPORT_ALL=1 exec git http-backend\n")
            setExecutable(true, false)
        }
        val http = ProcessBuilder("python3", "-m", "http.server", "--cgi", "8198", "--bind", "127.0.0.1").directory(served).start()
        try {
            // Polls for up to 10 seconds until the port accepts a connection.
            waitUntil(10) { runCatching { java.net.Socket("127.0.0.1", 8198).close() }.isSuccess }
            val site = Site("git.test", 8188, ServerType.NGINX, php = false)
            Stack.saveSite(site).join()
            // Emptying the site folder makes the page equal exactly the deployed index.html.
            File(Stack.sitePath(site)).listFiles()!!.forEach { it.deleteRecursively() }
            // The part of the path after cgi-bin/git, /site.git, is resolved by http-backend under
            // GIT_PROJECT_ROOT.
            Stack.setRepo(site.name, "http://127.0.0.1:8198/cgi-bin/git/site.git", "main").join()
            Stack.deploy(site.name).join()
            assertNull(Stack.state.value.error)
            assertEquals("<h1>from git</h1>", page(8188))
            assertTrue(Stack.state.value.log.contains(tr(R.string.step_deployed, site.name)))
        } finally {
            // Stops the CGI server even when an assertion fails.
            http.destroy()
        }
    }
}
