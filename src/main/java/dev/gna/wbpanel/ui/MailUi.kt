/*
 * Renders the mail server settings screen from a Stack.State snapshot, and every change it makes
 * goes out through Stack calls such as setMail, createMailbox and sendTestMail. The main column
 * shows, in order: the service switch and webmail link, mailboxes, domains, the outgoing relay,
 * and inbound settings. Two local state values, page and editMailbox, choose which dialog is
 * composed after the column, and each dialog closes by clearing its value. Most controls are
 * disabled while state.busy is set, and mailbox actions also need the mail service to be live.
 */
package dev.gna.wbpanel.ui

import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.gna.wbpanel.R
import dev.gna.wbpanel.Settings
import dev.gna.wbpanel.hosting.Mail
import dev.gna.wbpanel.hosting.MailConfig
import dev.gna.wbpanel.hosting.Mailbox
import dev.gna.wbpanel.hosting.Stack
import dev.gna.wbpanel.tr

@Composable
fun MailScreen(state: Stack.State, back: () -> Unit) {
    // Copiar al portapapeles con confirmación.
    val ctx = LocalContext.current
    val clip = LocalClipboardManager.current
    // The copy lambda is remembered with clip and ctx as keys, so it is rebuilt only when those
    // change; it writes the text to the clipboard and then shows a short toast.
    val copy = remember(clip, ctx) {
        { text: String -> clip.setText(AnnotatedString(text)); Toast.makeText(ctx, tr(R.string.copied), Toast.LENGTH_SHORT).show() }
    }
    val mail = state.mail
    // idle is true only while no Stack operation is in progress, and it serves as the enabled flag
    // for most cells.
    val idle = state.busy == null
    // live is true only when the services map holds "mail" mapped exactly to true; a missing key
    // counts as not live.
    val live = state.services["mail"] == true
    // page names the open dialog: "test", "relay", "mailbox", "domains" or null; any other string
    // opens nothing.
    var page by remember { mutableStateOf<String?>(null) }
    var editMailbox by remember { mutableStateOf<Mailbox?>(null) }
    // The first local IP is used only in the displayed webmail address, with loopback as the
    // fallback when the device reports none.
    val ip = Settings.localIps().firstOrNull() ?: "127.0.0.1"

    Column(Modifier.fillMaxSize()) {
        NavBar(stringResource(R.string.mail), stringResource(R.string.home), back)
        Page {
            Activity(state)
            // Sin el complemento de correo sólo se muestra el aviso.
            if (!state.mailInstalled) {
                Group(null, stringResource(R.string.err_mail_addon), content = MailUiSlots.mailAddonMissingCell)
                // Returning from the Page lambda draws no other group while the add-on is missing.
                return@Page
            }
            Group(null, stringResource(R.string.mail_footer)) {
                // The status branches are checked in order: disabled shows no status; enabled and
                // live shows running; the stack running but mail not live shows stopped; otherwise
                // it shows that the server is needed.
                Cell(stringResource(R.string.mail_server), status = when {
                    !mail.enabled -> null
                    live -> stringResource(R.string.service_running)
                    state.running -> stringResource(R.string.service_stopped)
                    else -> stringResource(R.string.mail_needs_server)
                }) {
                    IosSwitch(mail.enabled, { Stack.setMail(mail.copy(enabled = it)) }, stringResource(R.string.mail_server), idle)
                }
                // The status shows the LAN address for other devices, while the click opens the
                // same port on loopback in a browser on this device.
                Cell(stringResource(R.string.mail_webmail), status = "Roundcube · http://$ip:${Mail.WEBMAIL_PORT}",
                    onClick = { ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("http://127.0.0.1:${Mail.WEBMAIL_PORT}"))) },
                    chevron = true, enabled = live)
            }
            Group(stringResource(R.string.mail_mailboxes), stringResource(R.string.mail_mailboxes_footer)) {
                // Tocar el buzón abre su editor (contraseña nueva o borrado).
                for (mailbox in state.mailboxes) Cell(mailbox.address, chevron = true, enabled = idle && live,
                    onClick = { editMailbox = mailbox })
                // Creating a mailbox needs at least one domain, because the new-mailbox dialog
                // builds the address from one.
                Cell(stringResource(R.string.mail_mailbox_new), tint = ios.blue, enabled = idle && live && mail.domains.isNotEmpty(),
                    onClick = { page = "mailbox" })
            }
            Group(stringResource(R.string.mail_domains), stringResource(R.string.mail_domains_footer)) {
                // Domains are joined with ", ", the same text the domains dialog starts from and
                // splits again.
                Cell(if (mail.domains.isEmpty()) stringResource(R.string.mail_domains_none) else mail.domains.joinToString(", "),
                    chevron = true, enabled = idle, onClick = { page = "domains" })
            }
            Group(stringResource(R.string.mail_outgoing), stringResource(R.string.mail_outgoing_footer, Mail.SMTP_PORT)) {
                // For example, host smtp.example.com, port 587, security "starttls" and user a@b
                // give "smtp.example.com:587 · STARTTLS · a@b"; the user part is dropped when it
                // is blank.
                Cell(stringResource(R.string.mail_relay), status = if (mail.relaying)
                    "${mail.relayHost}:${mail.relayPort} · ${securityLabel(mail.relaySecurity)}${if (mail.relayUser.isNotBlank()) " · ${mail.relayUser}" else ""}"
                else stringResource(R.string.mail_relay_none), chevron = true, enabled = idle, onClick = { page = "relay" })
                Cell(stringResource(R.string.mail_test), tint = ios.blue, enabled = idle && live,
                    onClick = { page = "test" })
            }
            // Port 8026 is a literal here and again in the tunnel service URL below, so both must
            // change together.
            Group(stringResource(R.string.mail_incoming), stringResource(R.string.mail_incoming_footer, 8026)) {
                Cell(stringResource(R.string.mail_inbound)) {
                    // The switch can always turn inbound off, but turning it on needs at least one
                    // domain.
                    IosSwitch(mail.inbound, { Stack.setMail(mail.copy(inbound = it)) },
                        stringResource(R.string.mail_inbound), idle && (mail.inbound || mail.domains.isNotEmpty()))
                }
                Cell(stringResource(R.string.mail_tunnel_service), null, null, "http://localhost:8026",
                    onClick = { copy("http://localhost:8026") })
                // Only the first eight characters of the token are shown, followed by an ellipsis;
                // the click copies the full token.
                Cell(stringResource(R.string.mail_token), status = mail.inboundToken.take(8) + "…",
                    onClick = { copy(mail.inboundToken) })
                Cell(stringResource(R.string.mail_worker_copy), tint = ios.blue,
                    onClick = { copy(Mail.WORKER) })
                Cell(stringResource(R.string.mail_token_new), tint = ios.red, enabled = idle,
                    onClick = { Stack.newMailSecret() })
            }
        }
    }

    // The lambda parameter shadows the outer mail with the Mailbox being edited. pass and del live
    // inside this block, so they are dropped when editMailbox becomes null, and reopening starts
    // with an empty password.
    editMailbox?.let { mail ->
        var pass by remember { mutableStateOf("") }
        var del by remember { mutableStateOf(false) }
        // Confirming either deletes the mailbox or sets the new password, depending on del, and
        // both paths clear editMailbox to close the dialog.
        IosDialog(mail.address, if (del) stringResource(R.string.mail_mailbox_delete) else stringResource(R.string.save),
            { if (del) Stack.deleteMailbox(mail.id) else Stack.setMailboxPassword(mail.id, pass); editMailbox = null },
            { editMailbox = null }, destructive = del, enabled = del || pass.length >= 8) {
            if (del) {
                Text(stringResource(R.string.mail_mailbox_delete_warn), color = ios.red, fontSize = 14.sp)
            } else {
                Field(pass, { pass = it }, "••••••••", label = stringResource(R.string.mail_mailbox_password_new))
                MailboxPasswordHelp { pass = it }
                // Once del is set, delete mode stays on until the dialog closes, because nothing
                // sets it back to false.
                Text(stringResource(R.string.mail_mailbox_delete), color = ios.red, fontSize = 15.sp, fontWeight = FontWeight.Medium,
                    modifier = Modifier.clickable { del = true }.padding(vertical = 4.dp))
            }
        }
    }

    // Each dialog sets page to null on both confirm and dismiss, which removes it from composition
    // along with its remembered fields.
    when (page) {
        "test" -> {
            var to by remember { mutableStateOf("") }
            IosDialog(stringResource(R.string.mail_test), stringResource(R.string.mail_send), { Stack.sendTestMail(to); page = null },
                { page = null }, enabled = MailConfig.EMAIL.matches(to.trim())) {
                Field(to, { to = it }, "tu@correo.com")
                Text(stringResource(R.string.mail_test_note), color = ios.secondary, fontSize = 13.sp)
            }
        }
        "relay" -> RelayDialog(mail) { page = null }
        "mailbox" -> {
            // El usuario teclea la parte local; el dominio es un segmentado
            // cuando hay más de uno.
            var local by remember { mutableStateOf("") }
            // The domain starts as the first configured domain, or empty when there are none; the
            // cell that opens this dialog already requires at least one domain.
            var domain by remember { mutableStateOf(mail.domains.firstOrNull() ?: "") }
            var pass by remember { mutableStateOf("") }
            IosDialog(stringResource(R.string.mail_mailbox_new), stringResource(R.string.save), {
                Stack.createMailbox("${local.trim()}@$domain", pass)
                page = null
            }, { page = null }, enabled = MailConfig.LOCAL.matches(local.trim()) && pass.length >= 8) {
                // The local part is lowercased on every keystroke, so what is stored and shown is
                // always lowercase.
                Field(local, { local = it.lowercase() }, "contacto", label = stringResource(R.string.mail_mailbox_name))
                // A segmented picker appears only with more than one domain; a single domain is
                // shown as fixed text.
                if (mail.domains.size > 1) Box(Modifier.padding(vertical = 4.dp)) {
                    Segmented(mail.domains, domain, { "@$it" }) { domain = it }
                }
                else Text("@$domain", color = ios.secondary, fontSize = 15.sp)
                Field(pass, { pass = it }, "••••••••", label = stringResource(R.string.password))
                MailboxPasswordHelp { pass = it }
            }
        }
        "domains" -> {
            // Separados por coma, espacio o salto de línea.
            var domains by remember { mutableStateOf(mail.domains.joinToString(", ")) }
            IosDialog(stringResource(R.string.mail_domains), stringResource(R.string.save),
                { Stack.setMail(mail.copy(domains = domains.split(',', ' ', '\n').filter { it.isNotBlank() })); page = null },
                { page = null }) {
                Field(domains, { domains = it }, "midominio.com, otro.mx")
            }
        }
    }
}

/** Diálogo del relay de salida: host, puerto, cifrado y credenciales. */
@Composable private fun RelayDialog(mail: MailConfig, done: () -> Unit) {
    // Every field is seeded from the current config and stays local until Save writes them all in
    // one setMail.
    var host by remember { mutableStateOf(mail.relayHost) }
    var port by remember { mutableStateOf(mail.relayPort.toString()) }
    var security by remember { mutableStateOf(mail.relaySecurity) }
    var user by remember { mutableStateOf(mail.relayUser) }
    var password by remember { mutableStateOf(mail.relayPassword) }
    // Save copies all five fields into the config, with a port that cannot be parsed, such as an
    // empty one, stored as 0. Both Save and dismiss call done, which clears page in MailScreen.
    IosDialog(stringResource(R.string.mail_relay), stringResource(R.string.save),
        { Stack.setMail(mail.copy(relayHost = host, relayPort = port.toIntOrNull() ?: 0, relaySecurity = security, relayUser = user, relayPassword = password)); done() }, done) {
        Field(host, { host = it }, "smtp.gmail.com", label = stringResource(R.string.mail_host))
        // The port field keeps digits only, at most five, so typing "58a7x" yields "587".
        Field(port, { port = it.filter(Char::isDigit).take(5) }, "587", decimal = true, label = stringResource(R.string.port))
        Box(Modifier.padding(vertical = 4.dp)) {
            // The raw option strings are what relaySecurity stores, and securityLabel supplies
            // their display text.
            Segmented(listOf("starttls", "tls", "none"), security, ::securityLabel) { security = it }
        }
        Field(user, { user = it }, "usuario@gmail.com", label = stringResource(R.string.user))
        Field(password, { password = it }, "••••••••", label = stringResource(R.string.password))
        Text(stringResource(R.string.mail_relay_note), color = ios.secondary, fontSize = 13.sp)
    }
}

/** Regla de la contraseña del buzón y acción para generar una al azar. */
@Composable private fun MailboxPasswordHelp(set: (String) -> Unit) {
    Text(stringResource(R.string.mail_mailbox_password_rule), color = ios.secondary, fontSize = 13.sp)
    // Tapping generate passes 16 to Settings.randomPassword and hands the result to set, which
    // fills the dialog's password field.
    Text(stringResource(R.string.mail_mailbox_password_generate), color = ios.blue, fontSize = 15.sp,
        modifier = Modifier.clickable { set(Settings.randomPassword(16)) }.padding(vertical = 4.dp))
}

/**
 * Only "tls" and "none" have their own labels; "starttls" and any unknown value both show as
 * STARTTLS.
 */
private fun securityLabel(option: String): String = when (option) {
    "tls" -> "SSL/TLS"
    "none" -> tr(R.string.mail_security_none)
    else -> "STARTTLS"
}
