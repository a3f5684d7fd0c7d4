/*
 * Renders one site's detail page as a column of Groups built from a Stack.State snapshot and a
 * nullable Site. Dialogs are not opened here: the code sets MutableState flags that the caller
 * owns, and the caller shows the dialog. Direct edits, such as the PHP toggle and same-kind server
 * switches, go straight to Stack.saveSite. That call gets a copied Site plus the site's current
 * name. Most controls are gated by both the caller's enabled flag and state.running.
 */
package dev.gna.wbpanel.ui

import android.content.Context
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import dev.gna.wbpanel.R
import dev.gna.wbpanel.hosting.ServerType
import dev.gna.wbpanel.hosting.Site
import dev.gna.wbpanel.hosting.Stack
import dev.gna.wbpanel.hosting.TrafficPeriods
import androidx.compose.runtime.State

/**
 * Page content of the site detail screen: address, status, public access, web server,
 * files, traffic, backups, database, SFTP and app groups for one site.
 */
@Composable
internal fun ColumnScope.SiteDetailContent(
    state: Stack.State,
    site: Site?,
    host: String,
    enabled: Boolean,
    context: Context,
    renameOpen: MutableState<Boolean>,
    onCopy: (String) -> Unit,
    pendingServer: MutableState<ServerType?>,
    onPickFiles: () -> Unit,
    filesConfirm: MutableState<Boolean>,
    onBackup: () -> Unit,
    createDatabaseOpen: MutableState<Boolean>,
    uninstallWordPressOpen: MutableState<Boolean>,
    installWordPressOpen: MutableState<Boolean>,
    deleteSiteOpen: MutableState<Boolean>,
    portOpen: MutableState<Boolean>,
) {
    // Emitted before the null check, so it still renders when the site has disappeared from the
    // state.
    Activity(state)
    // A missing site collapses the page to one notice and returns early, so none of the later
    // groups read a null site.
    if (site == null) {
        Group {
            Cell(stringResource(R.string.site_gone))
        }
        return
    }
    val url = "http://$host:${site.port}"
    Group(
        stringResource(R.string.address),
        if (state.running) null else stringResource(R.string.server_is_stopped_dot)
    ) {
        // The cells take a disabled flag, hence the negation; the callback copies whatever boolean
        // it receives into portOpen.
        portCell(url, context, site, !enabled) { portOpen.value = it }
    }
    Group(
        stringResource(R.string.site_status),
        stringResource(if (site.stopped) R.string.site_stopped_footer else R.string.site_running_footer)
    ) {
        statusCell(site, !enabled, context, state)
    }
    // Tunnels and domains are keyed by site.name, so a site missing from the domains map is
    // treated as having none.
    val tunnel = state.tunnels[site.name]
    val domains = state.domains[site.name] ?: emptyList()
    // Configured domains take precedence; the tunnel-based public link cell appears only when the
    // list is empty.
    if (domains.isNotEmpty()) {
        Group(stringResource(R.string.public_access), stringResource(R.string.public_domain_footer)) {
            linksCell(domains, onCopy, context)
        }
    } else {
        Group(stringResource(R.string.public_access), stringResource(R.string.public_access_footer)) {
            publicLinkCell(site, tunnel, context, onCopy, state, !enabled)
        }
    }
    Group(stringResource(R.string.web_server), stringResource(R.string.web_server_footer)) {
        Box(Modifier.padding(12.dp)) {
            Segmented(
                ServerType.entries,
                site.server,
                { it.label },
                { enabled && state.available.contains(it) },
                {
                    // Switching between app and static servers needs confirmation first
                    if (it.app != site.server.app) {
                        // The choice is only parked for the caller's confirmation dialog; the site
                        // is not saved here.
                        pendingServer.value = it
                    } else {
                        // A switch within the same kind is saved immediately as a copy, with the
                        // site's current name passed alongside.
                        Stack.saveSite(site.copy(server = it), site.name)
                    }
                }
            )
        }
    }
    // App servers get the app group, while other servers get the PHP toggle and the cache group
    // instead.
    if (site.server.app) {
        AppGroup(state, site, enabled)
    } else {
        Group {
            Cell("PHP", spinner = false) {
                IosSwitch(site.php, { php: Boolean ->
                    Stack.saveSite(site.copy(php = php), site.name)
                }, "PHP", enabled)
            }
        }
        CacheGroup(site, enabled, state.running)
    }
    DeployGroup(state, site, enabled)
    Group(
        stringResource(R.string.files),
        stringResource(if (site.server.app) R.string.site_files_footer_app else R.string.site_files_footer_home)
    ) {
        namesCell(site, !enabled, onPickFiles) { renameOpen.value = true }
    }
    // Only sites whose name appears in state.wordpress get the local admin group.
    if (state.wordpress.contains(site.name)) {
        AdminLocalGroup(site, enabled)
    }
    SiteQuotaGroup(site, state, enabled)
    Group(stringResource(R.string.traffic), stringResource(R.string.traffic_site_footer)) {
        // The chart is skipped when no daily series exists, while the rows fall back to an empty
        // TrafficPeriods.
        state.traffic.sitesDaily[site.name]?.let { TrafficChart(it) }
        SiteTrafficRows(state.traffic.sites[site.name] ?: TrafficPeriods())
    }
    // Backups are matched by site.id, unlike the name-keyed maps above.
    val backups = state.backups.filter { it.site == site.id }
    Group(stringResource(R.string.backups), stringResource(R.string.backup_site_footer)) {
        BackupSection(enabled, site, backups, onBackup)
    }
    val dbName = site.dbName
    // A linked database must match both name and engine. For example, a site with dbName "shop"
    // linked to one engine does not match a "shop" database on a different engine.
    val database = if (dbName != null) {
        state.databases.firstOrNull { it.name == dbName && it.engine == site.dbEngine }
    } else {
        null
    }
    Group(
        stringResource(R.string.database),
        when {
            // The footer checks conditions in order: a found database first, then running, then
            // stopped.
            database != null -> stringResource(R.string.site_db_footer_linked)
            state.running -> stringResource(R.string.site_db_footer_running)
            else -> stringResource(R.string.site_db_footer_stopped)
        }
    ) {
        if (database != null) {
            DatabaseRows(database, false)
        } else if (site.dbName != null && !state.running) {
            // Linked database can't be looked up while the server is stopped
            Cell(site.dbName, detail = site.dbEngine.label, spinner = false)
        } else {
            // Also reached when a dbName is set and the server is running but no matching database
            // exists, so the user is offered creation again.
            Cell(
                stringResource(R.string.create_database),
                { Icon(Icons.Default.Add, contentDescription = null) },
                tint = ios.blue,
                spinner = false,
                enabled = enabled && state.running,
                onClick = { createDatabaseOpen.value = true }
            )
        }
    }
    // The footer appears only when SFTP is on for the site.
    Group("SFTP", if (site.ftp) stringResource(R.string.sftp_footer) else null) {
        FtpSection(site, host, onCopy, enabled)
    }
    if (!site.server.app) {
        Group(stringResource(R.string.apps)) {
            if (state.wordpress.contains(site.name)) {
                // The context is read during composition because the click lambda runs later,
                // outside composition, where it can't be read.
                val localContext = LocalContext.current
                Cell(
                    "WordPress",
                    { Icon(Icons.Default.Check, contentDescription = null) },
                    value = stringResource(R.string.installed)
                )
                Cell(
                    stringResource(R.string.wp_open_admin),
                    detail = stringResource(R.string.wp_open_admin_sub),
                    tint = ios.blue,
                    chevron = true,
                    enabled = state.running,
                    onClick = { openWordPressLogin(localContext, site) }
                )
                Cell(
                    stringResource(R.string.wp_uninstall),
                    tint = ios.red,
                    spinner = false,
                    enabled = enabled && state.running,
                    onClick = { uninstallWordPressOpen.value = true }
                )
            } else {
                Cell(
                    stringResource(R.string.install_wordpress),
                    { Icon(Icons.Default.Add, contentDescription = null) },
                    tint = ios.blue,
                    spinner = false,
                    enabled = enabled && state.running && site.php,
                    onClick = { installWordPressOpen.value = true }
                )
            }
        }
    }
    // Deletion only sets the flag; the caller's dialog carries out the removal.
    Group {
        RemoveSiteCell(enabled, deleteSiteOpen)
    }
}
