/*
 * Shows one site's detail page, taken from a Stack.State snapshot by name, and hosts the
 * confirmation dialogs that its actions open. SiteDetailContent receives the dialog flags as
 * MutableState objects and raises them. This function reads the same flags and, when one is set
 * and the site still exists, draws the matching dialog. On confirm, that dialog calls into Stack
 * and then clears its flag. Each Stack.saveSite call passes the edited copy together with the
 * site's current name.
 */
package dev.gna.wbpanel.ui

import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.gna.wbpanel.R
import dev.gna.wbpanel.Settings
import dev.gna.wbpanel.hosting.ServerType
import dev.gna.wbpanel.hosting.Stack
import dev.gna.wbpanel.tr
import androidx.compose.runtime.State

@Composable
internal fun SiteDetailScreen(s: Stack.State, name: String, onBack: () -> Unit, onBackups: () -> Unit, onOpenFiles: () -> Unit) {
    // This is null when no site in the snapshot has this name, and every dialog below then stays
    // hidden because each one checks site != null.
    val site = s.sites.find { it.name == name }
    val idle = s.busy == null
    val running = s.running
    val ctx = LocalContext.current
    // This is keyed on running so the address is read again when the server starts or stops, and
    // it falls back to a localized placeholder when no local address is found.
    val ip = remember(running) { Settings.localIps().firstOrNull() ?: tr(R.string.phone_ip) }
    // These flags are kept as MutableState objects, not only as delegated vars, so the same object
    // can be handed to SiteDetailContent or guardedRemove, which set or clear it.
    val portOpen = remember { mutableStateOf(false) }
    var askingPort by portOpen
    val removeOpen = remember { mutableStateOf(false) }
    var askingRemove by removeOpen
    val wpOpen = remember { mutableStateOf(false) }
    var askingWp by wpOpen
    val wpRemoveOpen = remember { mutableStateOf(false) }
    var askingWpRemove by wpRemoveOpen
    // These are remembered outside the removal dialog, so the toggles keep their values when the
    // dialog is closed and opened again.
    var keepFiles by remember { mutableStateOf(false) }
    var dropDb by remember { mutableStateOf(false) }
    val dbOpen = remember { mutableStateOf(false) }
    var askingDb by dbOpen
    val serverPick = remember { mutableStateOf<ServerType?>(null) }
    var askServer by serverPick
    val namesOpen = remember { mutableStateOf(false) }
    var askNames by namesOpen
    val filesConfirm = remember { mutableStateOf(false) }
    val clipboard = LocalClipboardManager.current
    // This builds a single lambda per clipboard and context pair that puts the value on the
    // clipboard and shows a short toast.
    val copy = remember(clipboard, ctx) { return@remember { v: String -> clipboard.setText(AnnotatedString(v)); Toast.makeText(ctx, tr(R.string.copied), Toast.LENGTH_SHORT).show() } }

    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        NavBar(name, stringResource(R.string.sites), onBack)

        Page {
            SiteDetailContent(s, site, ip, idle, ctx, namesOpen, copy, serverPick, onOpenFiles, filesConfirm,
                onBackups, dbOpen, wpRemoveOpen, wpOpen, removeOpen, portOpen)
        }
    }

    if (askingPort && site != null) {
        // This is remembered inside the if, so the text is seeded from site.port each time the
        // dialog enters composition.
        var port by remember { mutableStateOf(site.port.toString()) }
        var error by remember { mutableStateOf<String?>(null) }
        // The field filter leaves only digits, so toIntOrNull returns null only for empty text,
        // which sets the error and keeps the dialog open.
        IosDialog(stringResource(R.string.port_of, site.name), stringResource(R.string.save), onSave = {
            val p = port.toIntOrNull()
            if (p == null) error = tr(R.string.invalid_port)
            else { Stack.saveSite(site.copy(port = p), site.name); askingPort = false }
        }, onCancel = { askingPort = false }) {
            // Only digits, at most five of them
            Field(port, { port = it.filter { c -> c.isDigit() }.take(5) }, stringResource(R.string.port), true)
            error?.let { Text(it, color = ios.red, fontSize = 14.sp) }
        }
    }

    if (askNames && site != null) {
        var folder by remember { mutableStateOf(site.folderName) }
        var url by remember { mutableStateOf(site.name) }
        var error by remember { mutableStateOf<String?>(null) }
        // A successful save also calls onBack, leaving this screen, which finds its site by the
        // name it was opened with.
        IosDialog(stringResource(R.string.name_and_folder), stringResource(R.string.save), onSave = {
            when {
                // Only emptiness is checked here, since both fields are already trimmed as they
                // are typed.
                url.isEmpty() || folder.isEmpty() -> error = tr(R.string.invalid_name)
                else -> { Stack.saveSite(site.copy(name = url, folder = folder), site.name); askNames = false; onBack() }
            }
        }, onCancel = { askNames = false }) {
            // The name is lowercased and trimmed on every keystroke, so "My.Site " becomes
            // "my.site".
            Field(url, { url = it.lowercase().trim() }, stringResource(R.string.name_or_domain), hint = stringResource(R.string.name))
            Field(folder, { folder = it.trim() }, url, hint = stringResource(R.string.folder))
            Text(stringResource(R.string.rename_hint), color = ios.secondary, fontSize = 13.sp, lineHeight = 17.sp)
            error?.let { Text(it, color = ios.red, fontSize = 14.sp) }
        }
    }

    if (askServer != null) {
        // The value is copied into a local because a delegated var cannot be smart-cast after the
        // null check.
        val dst = askServer!!
        if (site != null) {
            IosDialog(stringResource(R.string.switch_server_title, site.name, dst.label), stringResource(R.string.switch_server), onSave = {
                Stack.saveSite(site.copy(server = dst), site.name)
                askServer = null
            }, onCancel = { askServer = null }, isDestructive = true) {
                // The body text differs depending on whether the target server type is an app
                // server.
                Text(if (dst.app) stringResource(R.string.switch_to_app_body, site.server.label, dst.label) else stringResource(R.string.switch_to_web_body, dst.label),
                    color = ios.label)
            }
        }
    }

    if (askingWp && site != null) WordPressDialog(site.name) { askingWp = false }

    if (askingWpRemove && site != null) IosDialog(stringResource(R.string.wp_uninstall_title, site.name), stringResource(R.string.wp_uninstall_confirm), onSave = {
        Stack.uninstallWordPress(site.name)
        askingWpRemove = false
    }, onCancel = { askingWpRemove = false }, isDestructive = true) {
        Text(stringResource(R.string.wp_uninstall_backup), color = ios.label)
        // The database is named in the text only when the site has a dbName, and otherwise only
        // the files path is shown.
        Text(site.dbName?.let { stringResource(R.string.wp_uninstall_files_db, Stack.sitePath(site), it) }
            ?: stringResource(R.string.wp_uninstall_files, Stack.sitePath(site)), color = ios.label)
    }

    if (askingDb && site != null) {
        // Suggested database name: site id with underscores, never starting with a digit, at most 32 chars
        val id = site.id.replace('-', '_')
        // For example, id "3f-a1" becomes "3f_a1", which starts with a digit, so the suggested
        // name is "db_3f_a1", cut to 32 chars after the prefix.
        NewDatabaseDialog((if (id.first().isDigit()) "db_$id" else id).take(32), { dbName, kind ->
            Stack.createSiteDatabase(site.name, dbName, kind)
        }) { askingDb = false }
    }

    // guardedRemove gets fresh state holders, where the first means delete files and is the
    // inverse of keepFiles, plus removeOpen so it can close this dialog.
    if (askingRemove && site != null) IosDialog(stringResource(R.string.remove_named, site.name), stringResource(R.string.remove), onSave = {
        guardedRemove(ctx, site, onBack, mutableStateOf(!keepFiles), mutableStateOf(dropDb), removeOpen)
    }, onCancel = { askingRemove = false }, isDestructive = true) {
        SoftToggle(stringResource(R.string.keep_files), keepFiles) { keepFiles = it }
        // The drop-database option is offered only when the site has a database.
        if (site.dbName != null) SoftToggle(stringResource(R.string.drop_db), dropDb) { dropDb = it }
    }
}
