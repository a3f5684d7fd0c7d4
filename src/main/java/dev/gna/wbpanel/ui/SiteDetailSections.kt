/*
 * Builds the backup, SFTP and remove-site sections of a site's detail view as Compose cells, plus
 * plain helpers that save edits and remove a site. Some cells call Stack directly with the site's
 * name, while others hand values or taps back to callers through callbacks and MutableState flags.
 * Both save helpers copy the Site with edited fields and ask Stack.validate for an error message.
 * They save and leave editing mode only when that message is null, passing the original name along
 * with the copy. Removal runs only inside the Fingerprint.guard callback.
 */
package dev.gna.wbpanel.ui

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import dev.gna.wbpanel.R
import dev.gna.wbpanel.hosting.Site
import dev.gna.wbpanel.hosting.Stack
import dev.gna.wbpanel.tr
import androidx.compose.foundation.layout.size

@Composable
internal fun ColumnScope.BackupSection(
    running: Boolean,
    site: Site,
    backups: List<*>,
    onBackups: () -> Unit,
) {
    Cell(
        title = stringResource(R.string.backup_now),
        color = ios.blue,
        enabled = running,
        onClick = remember(site.name) { { Stack.backup(site.name) } },
    )
    // The trailing text is the list's size, so an empty list shows "0".
    Cell(
        title = stringResource(R.string.backup_list),
        end = backups.size.toString(), chevron = true, divider = false, onClick = onBackups,
    )
}

@Composable
internal fun ColumnScope.FtpSection(site: Site, server: String, onServer: (String) -> Unit, running: Boolean) {
    Cell(
        title = stringResource(R.string.sftp_access),
        divider = site.ftp,
        control = {
            IosSwitch(site.ftp, remember(site.name) { { Stack.setFtp(site.name, it) } },
                contentDescription = stringResource(R.string.sftp_switch), enabled = running)
        },
    )
    // With SFTP on, list the connection details; tapping server, user or password hands the value to onServer.
    if (site.ftp) {
        val pass = site.ftpPassword
        Cell(stringResource(R.string.server), end = server,
            onClick = { onServer(server) })
        Cell(stringResource(R.string.port), end = "2223")
        Cell(stringResource(R.string.user), end = site.name,
            onClick = { onServer(site.name) })
        // A null password is shown as empty text, and tapping it then does nothing.
        Cell(stringResource(R.string.password), end = pass ?: "",
            onClick = { site.ftpPassword?.let { onServer(it) } })
        Cell(
            stringResource(R.string.new_password),
            color = ios.blue, divider = false, enabled = running,
            onClick = remember(site.name) { { Stack.setFtp(site.name, true, newPassword = true) } },
        )
    }
}

internal fun openWordPressLogin(context: Context, site: Site) {
    openLogin(context) { Stack.wordPressLoginUrl(site.name) }
}

@Composable
internal fun ColumnScope.RemoveSiteCell(running: Boolean, onConfirm: MutableState<Boolean>) = Cell(
    title = stringResource(R.string.remove_site),
    color = ios.red,
    divider = false,
    enabled = running,
    onClick = remember { { onConfirm.value = true } },
)

private fun MutableState<String>.portText() = value

private fun MutableState<String?>.portError() = value

/** Saves the edited port after Stack validates it; unparsable port text becomes 0. */
private fun savePortSettings(
    site: Site,
    port: MutableState<String>,
    error: MutableState<String?>,
    editing: MutableState<Boolean>,
) {
    // Port text that does not parse, such as "80a" or "", becomes 0, which is then passed to
    // Stack.validate.
    val updated = site.copy(port = port.portText().toIntOrNull() ?: 0)
    error.value = Stack.validate(updated, site.name)
    if (error.portError() == null) {
        Stack.saveSite(updated, site.name)
        editing.value = false
    }
}

private fun MutableState<String>.nameText() = value

private fun MutableState<String>.passwordText() = value

private fun saveSiteSettings(
    site: Site,
    onChange: () -> Unit,
    name: MutableState<String>,
    password: MutableState<String>,
    error: MutableState<String?>,
    editing: MutableState<Boolean>,
) {
    val trimmedName = name.nameText().trim()
    val trimmedPassword = password.passwordText().trim()
    val updated = site.copy(
        name = trimmedName,
        // An empty value, or one equal to the new name, is stored as null.
        folder = trimmedPassword.takeIf { it.isNotEmpty() && it != name.nameText().trim() },
    )
    // Validation and saving receive the old name, while updated may carry a new one.
    error.value = Stack.validate(updated, site.name)
    if (error.formError() == null) {
        Stack.saveSite(updated, site.name)
        editing.value = false
        // onChange fires only when the name actually changed; other edits save without it.
        if (updated.name != site.name) onChange()
    }
}

private fun MutableState<String?>.formError() = value

/**
 * The checkbox values are read when the guard's callback runs, not when guardedRemove is called.
 * After removal, the dialog flag is cleared and onChange is notified.
 */
internal fun guardedRemove(
    context: Context,
    site: Site,
    onChange: () -> Unit,
    deleteFiles: MutableState<Boolean>,
    deleteDatabase: MutableState<Boolean>,
    open: MutableState<Boolean>,
) = Fingerprint.guard(context, tr(R.string.fingerprint_remove_site, site.name)) {
    Stack.removeSite(
        site.name,
        deleteFiles.value,
        deleteDatabase.value,
    )
    open.value = false
    onChange()
}
