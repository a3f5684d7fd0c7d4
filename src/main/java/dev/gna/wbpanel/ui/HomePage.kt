/*
 * Builds the panel's home screen as one composable from a Stack.State snapshot covering install,
 * run, site, database, service and usage data. Taps either call Stack or ServerService directly or
 * pass a Screen to navigate, which the caller handles. Values taken from settings, file access and
 * device figures are cached with remember and re-read when their keys change. The web admin
 * toggle, the password and the QR scan launcher are created here and handed to homeNetworkGroup,
 * so that section works on this screen's state.
 */
package dev.gna.wbpanel.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.journeyapps.barcodescanner.ScanContract
import dev.gna.wbpanel.R
import dev.gna.wbpanel.Settings
import dev.gna.wbpanel.hosting.Stack
import dev.gna.wbpanel.service.ServerService
import dev.gna.wbpanel.tr
import dev.gna.wbpanel.webadmin.WebAdmin
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.State

// ── Home ────────────────────────────────────────────────────────────────────

@Composable
@Suppress("CyclomaticComplexMethod", "LongMethod")
internal fun homePage(
    thisPhone: String?, state: Stack.State, refresh: Int, enabled: Boolean,
    context: Context, navigate: (Screen) -> Unit, domainState: MutableState<Boolean>, page: ColumnScope,
) {
    // Home screen content: engine setup or server status, file access, usage, web admin,
    // domains, databases, software, server tools and device stats. `refresh` keys the
    // values re-read from settings and the system.
    LargeTitle("PanelHost", if (thisPhone == null) stringResource(R.string.home_no_network)
    else stringResource(R.string.home_this_phone, thisPhone))
    Activity(state)
    // Only one of these two groups appears. Without the engine, the setup prompt shows; once it is
    // installed, the status card with the server switch replaces it.
    if (!state.installed) Group(footer = stringResource(R.string.engine_setup_footer)) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = stringResource(R.string.engine_missing),
                color = ios.label,
                fontSize = 20.sp,
                fontWeight = FontWeight.SemiBold,
            )
            // The button follows `enabled`, and a tap calls Stack.install() directly with no
            // confirmation step.
            PrimaryButton(stringResource(R.string.engine_setup), enabled, onClick = { Stack.install() })
        }
    } else Group {
        Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
            // Weight 1f gives the text column the leftover width, so the switch stays at the end
            // of the row.
            Column(
                Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(6.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Row(verticalAlignment = Alignment.Top) {
                    StatusPill(
                        stringResource(if (state.running) R.string.server_running else R.string.server_stopped),
                        state.running,
                    )
                }
                // Each plural form is chosen by the list size, and that same size is also passed
                // as the format argument. For 3 sites and 1 database, each phrase gets its own
                // plural form.
                Text(
                    pluralStringResource(R.plurals.sites_count, state.sites.size, state.sites.size) + " · " +
                            pluralStringResource(R.plurals.databases_count, state.databases.size, state.databases.size),
                    color = ios.secondary,
                    fontSize = 14.sp,
                )
            }
            // Turning the switch on starts the server; turning it off asks for the fingerprint first.
            IosSwitch(
                checked = state.running,
                onCheckedChange = { if (it) ServerService.start(context) else Fingerprint.guard(context, tr(R.string.fingerprint_stop_server)) { ServerService.stop(context) } },
                contentDescription = stringResource(R.string.server_switch),
                enabled = enabled,
            )
        }
    }
    // Re-checked whenever the refresh key or the stack's busy state changes.
    val busy = state.busy
    // hasFileAccess runs only on first composition or when refresh or busy change. Access granted
    // in system settings therefore shows up only after one of those keys changes.
    val storage = remember(refresh, busy) { Stack.hasFileAccess() }
    // The prompt is hidden until the engine is installed, and hidden again once access is granted.
    // Its footer names Stack.sitesPath().
    if (state.installed && !storage) Group(footer = stringResource(R.string.storage_access_footer, Stack.sitesPath())) {
        // Opens this app's own all-files access switch.
        Cell(
            stringResource(R.string.storage_access),
            icon = { Icon(Icons.Filled.Lock, contentDescription = null) },
            accent = ios.blue,
            chevron = true,
            divider = false,
            onClick = {
                context.startActivity(Intent("android.settings.MANAGE_APP_ALL_FILES_ACCESS_PERMISSION", Uri.parse("package:${context.packageName}")))
            },
        )
    }
    // The usage group appears only when the state carries usage data; a null hides it.
    state.usage?.let { UsageGroup(it, state, enabled) }
    // collectAsState turns the service's webRunning state into Compose state, so the network group
    // recomposes when the web server starts or stops.
    val webRunning = ServerService.webRunning.collectAsState()
    // State, not a plain read: the toggle lives on this screen, and the footer below follows it.
    val admin = remember(refresh) { mutableStateOf(Settings.webAdmin(context)) }
    // This is keyed on nothing, so the password is read once when the composable enters
    // composition and is not re-read on refresh.
    val adminPassword = remember { mutableStateOf(Settings.webPassword(context)) }
    val clipboard = LocalClipboardManager.current
    // The launcher has to be registered during composition, and the scanner's result comes back in
    // this callback.
    val scan = rememberLauncherForActivityResult(ScanContract()) { result ->
        // A cancelled scan has no contents; anything else must be a pairing code.
        val scanned = result.contents ?: return@rememberLauncherForActivityResult
        // pairingId returns null for text it does not accept, which leads to the error toast
        // below.
        val pairing = WebAdmin.pairingId(scanned)
        if (pairing != null) {
            // The pairing id is published through ServerService.pairRequest; this screen only sets
            // the value.
            ServerService.pairRequest.value = pairing
        } else {
            // tr resolves the string here because this callback runs outside composition, where
            // stringResource cannot be used.
            Toast.makeText(context, tr(R.string.scan_qr_wrong, "PanelHost"), Toast.LENGTH_LONG).show()
        }
    }
    // The footer follows admin.value. While the admin is off, it names the app and WebAdmin.PORT.
    Group(
        stringResource(R.string.web_admin),
        footer = if (admin.value) stringResource(R.string.web_admin_footer_on)
        else stringResource(R.string.web_admin_footer_off, "PanelHost", WebAdmin.PORT),
    ) {
        homeNetworkGroup(thisPhone, scan, clipboard, context, webRunning, admin, adminPassword)
    }
    Group(stringResource(R.string.domains)) {
        // domainState is passed through so that the domains tiles can read it and change it.
        homeTilesGroup(navigate, state, domainState)
    }
    Group(stringResource(R.string.databases)) {
        // This grid receives state.installed. The second tile passes true to Screen.Databases,
        // while the first uses the default.
        TileGrid(listOf(
            Tile(Glyph.DATABASE, ios.orange, stringResource(R.string.databases)) { navigate(Screen.Databases()) },
            Tile(Glyph.PLUS, ios.purple, stringResource(R.string.new_database_short)) { navigate(Screen.Databases(true)) },
        ), state.installed)
    }
    // The software tiles are rebuilt on every composition and handed to homeInstalledTiles along
    // with the state.
    val apps = buildList {
        add(Tile(Glyph.APP, ios.blue, "WordPress") { navigate(Screen.WordPress) })
        add(Tile(Glyph.CLOCK, ios.teal, stringResource(R.string.cron_jobs)) { navigate(Screen.Cron) })
    }
    if (apps.isNotEmpty()) Group(stringResource(R.string.software)) {
        homeInstalledTiles(apps, state)
    }
    Group(stringResource(R.string.server)) {
        // Unlike the databases grid, this grid is passed no install flag.
        TileGrid(listOf(
            Tile(Glyph.SERVER, ios.indigo, stringResource(R.string.services)) { navigate(Screen.Services) },
            Tile(Glyph.DOC, ios.purple, stringResource(R.string.php_ini)) { navigate(Screen.PhpIni) },
            Tile(Glyph.LOCK, ios.green, stringResource(R.string.backups)) { navigate(Screen.Backups) },
            Tile(Glyph.MAIL, ios.blue, stringResource(R.string.mail)) { navigate(Screen.Mail) },
            Tile(Glyph.TRANSFER, ios.teal, stringResource(R.string.traffic)) { navigate(Screen.Traffic) },
            Tile(Glyph.DOC, ios.gray, stringResource(R.string.log)) { navigate(Screen.Log) },
            Tile(Glyph.SLIDERS, ios.red, stringResource(R.string.settings)) { navigate(Screen.Preferences) },
        ))
    }
    // Storage and memory figures, re-measured when the refresh key, the running state or the
    // site count changes. A stopped server shows a dash instead of its counts.
    val (total, avail) = remember(refresh, state.running, state.sites.size) { deviceStats(context) }
    // All five figures share one group; the last cell turns off its divider to close the group.
    Group(stringResource(R.string.stats)) {
        Cell(stringResource(R.string.sites), value = state.sites.size.toString())
        // While the server is stopped, this shows a dash. The site count above is always shown
        // because it comes straight from state.sites.
        Cell(stringResource(R.string.databases), value = if (state.running) state.databases.size.toString() else "—")
        // Counts the services whose value is true against all entries. For example, three services
        // with one false entry give 2 of 3.
        Cell(stringResource(R.string.running_services), value = if (state.running) stringResource(R.string.x_of_y, state.services.count { it.value }, state.services.size) else "—")
        // total and avail are the first and second values returned by deviceStats, shown exactly
        // as given.
        Cell(stringResource(R.string.storage), value = total)
        Cell(stringResource(R.string.memory), value = avail, divider = false)
    }
}
