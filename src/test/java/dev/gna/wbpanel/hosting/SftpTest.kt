/*
 * Checks per-site SFTP access. Setup starts the stack and saves one PHP site. The test turns FTP
 * on for it, reads the generated password from the state and logs in on port 2223 with the site's
 * name as the user. The helper uploads a file and then lists the root, so the listing shows both
 * the site's index.php and the upload. Asking for a new password must make the old one fail and
 * the new one succeed.
 */
package dev.gna.wbpanel.hosting

import java.io.File
import kotlinx.coroutines.runBlocking
import org.apache.sshd.client.SshClient
import org.apache.sshd.sftp.client.SftpClientFactory
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SftpTest {
    private val site = Site("files.test", 8189, ServerType.NGINX, php = true)
    /**
     * One client is started per test instance, reused by every login and stopped in teardown.
     */
    private val client = SshClient.setUpDefaultClient().apply { start() }

    @Before
    fun setUp() = runBlocking {
        startedStack()
        Stack.saveSite(site).join()
    }

    @After
    fun tearDown() = runBlocking {
        client.stop()
        Stack.stop().join()
    }

    /** Names in the account's root folder, after uploading one file there. */
    private fun sftp(password: String): List<String> =
        client.connect(site.name, "127.0.0.1", 2223).verify(10_000).session.use { session ->
            session.addPasswordIdentity(password)
            session.auth().verify(10_000)
            SftpClientFactory.instance().createSftpClient(session).use { sftp ->
                sftp.write("/up.txt").use { it.write("uploaded".toByteArray()) }
                sftp.readDir("/").map { it.filename }
            }
        }

    @Test
    fun siteAccountSeesOnlyItsFolderAndANewPasswordLocksTheOldOut() = runBlocking {
        Stack.setFtp(site.name, true).join()
        val password = Stack.state.value.sites.single().ftpPassword!!
        assertTrue(Stack.state.value.services["sftp"] == true)
        val names = sftp(password)
        assertTrue("index.php" in names)
        // Apart from the dot entries, only these two names may appear, which shows that the
        // account's root is the site folder itself.
        assertEquals(setOf("index.php", "up.txt"), names.toSet() - setOf(".", ".."))
        assertEquals("uploaded", File(Stack.sitePath(site), "up.txt").readText())

        Stack.setFtp(site.name, true, newPassword = true).join()
        val fresh = Stack.state.value.sites.single().ftpPassword!!
        assertNotEquals(password, fresh)
        assertTrue(runCatching { sftp(password) }.isFailure)
        assertTrue(runCatching { sftp(fresh) }.isSuccess)
    }
}
