/*
 * Runs the mail add-on end to end on a fresh stack. Setup copies the built add-on archive into the
 * add-ons folder, installs it, starts the stack and turns mail on for one domain with inbound
 * delivery. Teardown turns mail off before stopping. The tests check what the add-on writes under
 * data/mail (the account state file and one folder per mailbox) and what the inbound HTTP endpoint
 * accepts. Each Stack call returns a job that is joined before the shared state is read, so the
 * assertions see finished results.
 */
package dev.gna.wbpanel.hosting

import android.content.Context
import dev.gna.wbpanel.Settings
import dev.gna.wbpanel.webadmin.WebAdmin
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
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

/** Mail with the mail add-on, whose Stalwart stand-in keeps accounts and mail for real. */
@RunWith(RobolectricTestRunner::class)
class MailTest {
    private lateinit var ctx: Context

    @Before
    fun setUp() = runBlocking {
        ctx = freshStack()
        installedEngine()
        // Clears mail data from earlier runs, so the inbox file counts and the single-mailbox
        // check start from nothing.
        File(ROOT, "data/mail").deleteRecursively()
        File("stubs/build/addons/mail.tar.gz").copyTo(File(Stack.addonsFolder().apply { mkdirs() }, "mail.tar.gz"), true)
        Stack.installAddon("mail").join()
        Stack.start().join()
        // The settings are built from the stored ones with copy, so only the listed fields change;
        // teardown uses the same pattern to flip enabled alone.
        Stack.setMail(Settings.mail(ctx).copy(enabled = true, domains = listOf("example.test"), inbound = true)).join()
        assertNull(Stack.state.value.error)
    }

    @After
    fun tearDown() = runBlocking {
        Stack.setMail(Settings.mail(ctx).copy(enabled = false)).join()
        Stack.stop().join()
    }

    /**
     * Posts one small message to the inbound endpoint and returns the HTTP status. The bearer
     * header is sent only when token is non-null, so null exercises the refused case.
     */
    private fun inbound(token: String?): Int = (URL("http://127.0.0.1:8026/inbound").openConnection() as HttpURLConnection).run {
        requestMethod = "POST"
        doOutput = true
        token?.let { setRequestProperty("Authorization", "Bearer $it") }
        setRequestProperty("X-Mail-From", "bob@elsewhere.test")
        setRequestProperty("X-Mail-To", "ana@example.test")
        outputStream.use { it.write("Subject: hi\r\n\r\nhello\r\n".toByteArray()) }
        responseCode
    }

    @Test
    fun mailboxesAreKeptAndMailIsDelivered() = runBlocking {
        Stack.createMailbox("ana@example.test", "secret-pass-1").join()
        val box = Stack.state.value.mailboxes.single()
        assertEquals("ana@example.test", box.address)
        Stack.setMailboxPassword(box.id, "another-pass-2").join()
        assertNull(Stack.state.value.error)
        val accounts = JSONObject(File(ROOT, "data/mail/stand-in-state.json").readText()).getJSONObject("accounts")
        // The new password must reach the add-on's saved account, keyed by the mailbox id, and not
        // only the app state.
        assertEquals("another-pass-2", accounts.getJSONObject(box.id).getString("secret"))

        Stack.sendTestMail("ana@example.test").join()
        assertNull(Stack.state.value.error)
        val inbox = File(ROOT, "data/mail/mailboxes/ana@example.test")
        // The test mail leaves one file in the inbox. The accepted inbound post makes it two, and
        // the refused one adds none.
        assertEquals(1, inbox.list()!!.size)
        assertEquals(401, inbound(null))
        assertEquals(200, inbound(Settings.mail(ctx).inboundToken))
        assertEquals(2, inbox.list()!!.size)

        Stack.deleteMailbox(box.id).join()
        assertTrue(Stack.state.value.mailboxes.isEmpty())
    }

    @Test
    fun relayAndNewSecretShowWithoutSecrets() = runBlocking {
        val before = Settings.mail(ctx).inboundToken
        Stack.setMail(Settings.mail(ctx).copy(relayHost = "smtp.example.test", relayUser = "u", relayPassword = "p4ss")).join()
        Stack.newMailSecret().join()
        assertNull(Stack.state.value.error)
        assertEquals("smtp.example.test", Stack.state.value.mail.relayHost)
        assertNotEquals(before, Stack.state.value.mail.inboundToken)
        val mail = WebAdmin(ctx).stateJson().getJSONObject("mail")
        assertEquals("smtp.example.test", mail.getString("relayHost"))
        assertTrue(mail.getBoolean("relayPasswordSet"))
        for (secret in listOf("relayPassword", "adminSecret", "desKey")) assertFalse(mail.has(secret))
    }
}
