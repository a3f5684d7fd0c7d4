/*
 * Database admin UI: a dialog that collects a new database name and passes it with the MariaDB
 * engine to the caller, and a settings group that shows whether phpMyAdmin is on, toggles it
 * through Stack, and opens an auto-login page. The group only reads a Stack.State snapshot and
 * sends changes back through Stack calls, while the dialog keeps its own state in composition.
 */
package dev.gna.wbpanel.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.sp
import dev.gna.wbpanel.R
import dev.gna.wbpanel.Settings
import dev.gna.wbpanel.hosting.DbEngine
import dev.gna.wbpanel.hosting.Site
import dev.gna.wbpanel.hosting.Stack
import dev.gna.wbpanel.tr
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.runtime.State
import androidx.compose.ui.platform.LocalContext
import dev.gna.wbpanel.hosting.Database

@Composable
internal fun NewDatabaseDialog(initialName: String, onCreate: (String, DbEngine) -> Unit, onDismiss: () -> Unit) {
    // Seeded once from initialName, because remember has no key, so a later initialName does not
    // reset typed text.
    var name by remember { mutableStateOf(initialName) }
    // The dialog offers no engine choice, so every create passes MARIADB.
    val engine by remember { mutableStateOf(DbEngine.MARIADB) }
    val title = stringResource(R.string.new_database)
    val confirm = stringResource(R.string.create)
    // Input is trimmed, so an all-blank name becomes empty and disables Create.
    val canSave = name.isNotEmpty()
    // Confirm calls onCreate before onDismiss, so the caller receives the name before the dialog
    // closes.
    IosDialog(
        title = title,
        confirm = confirm,
        enabled = canSave,
        onConfirm = {
            onCreate(name, engine)
            onDismiss()
        },
        onDismiss = onDismiss,
    ) {
        // Database names are kept lowercase and without surrounding blanks.
        Field(name, { name = it.lowercase().trim() }, stringResource(R.string.name))
        Text(stringResource(R.string.new_database_hint), fontSize = 14.sp, color = ios.secondary)
    }
}

/** phpMyAdmin, reached from elsewhere on the LAN at `http://<host>:8101/`. */
@Composable
internal fun DbAdminGroup(state: Stack.State, editable: Boolean) {
    val dbAdmin = state.dbAdmin
    // Keyed on dbAdmin, so the local address list is read again whenever the switch flips, and the
    // first address is used.
    val lanIp = remember(dbAdmin) { Settings.localIps().firstOrNull() }
    Group(
        stringResource(R.string.dbadmin_header),
        when {
            // The served-by sentence is appended only when dbAdminServer is non-null, and the off
            // footer names the port.
            state.dbAdmin -> stringResource(R.string.dbadmin_footer_on) + state.dbAdminServer
                ?.let { " " + stringResource(R.string.dbadmin_served_by, it) }
                .orEmpty()
            else -> stringResource(R.string.dbadmin_footer_off, Site.DB_ADMIN_PORT)
        },
    ) {
        // Taps on the switch do nothing unless editable is true.
        Cell(
            title = "phpMyAdmin",
            leading = {
                IconBadge(Glyph.GLOBE, if (state.dbAdmin) ios.green else ios.gray)
            },
            subtitle =
                if (state.dbAdmin) {
                    dbAdminUrl(lanIp ?: tr(R.string.phone_ip)).trimEnd('/')
                } else stringResource(R.string.dbadmin_off),
            monoSubtitle = state.dbAdmin,
            trailing = {
                IosSwitch(
                    state.dbAdmin,
                    remember(editable) { { on: Boolean -> if (editable) Stack.setDbAdmin(on) } },
                    label = stringResource(R.string.dbadmin_switch),
                )
            },
        )
        if (state.dbAdmin) {
            val ctx = androidx.compose.ui.platform.LocalContext.current
            // The login URL is built only on click and uses the loopback host, because the browser
            // runs on the same phone.
            Cell(
                title = stringResource(R.string.dbadmin_autologin),
                subtitle = stringResource(R.string.dbadmin_autologin_sub),
                tint = ios.blue,
                chevron = true,
                monoSubtitle = false,
                onClick = remember(ctx) { { openLogin(ctx) { Stack.dbAdminLoginUrl(null, "127.0.0.1") } } },
            )
        }
    }
}

private fun dbAdminUrl(host: String): String = "http://$host:${Site.DB_ADMIN_PORT}/"

/** Opens the URL in a browser when there is one; failures are ignored. */
internal fun openLogin(ctx: android.content.Context, url: () -> String?) {
    runCatching {
        // A null URL returns from openLogin without starting anything.
        val u = url() ?: return
        // Any exception from starting the activity is caught by runCatching and dropped.
        ctx.startActivity(android.content.Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.parse(u)))
    }
}
