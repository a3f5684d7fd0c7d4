/*
 * Builds the rows of a site's detail page: the address and port rows, the status and start/stop
 * rows, the public domain links, the tunnel switch with its link or status, and the name, path and
 * file manager rows. A NavController overload collects the current Stack state and maps back,
 * backups and files to routes. Changes to the site go through Stack calls (setSiteStopped,
 * setTunnel). Editors such as port and rename are only reported open through callbacks, so the
 * caller owns their dialog state.
 */
package dev.gna.wbpanel.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.OpenInNew
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.navigation.NavController
import dev.gna.wbpanel.R
import dev.gna.wbpanel.hosting.Site
import dev.gna.wbpanel.hosting.Stack
import dev.gna.wbpanel.tr
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState

/**
 * collectAsState subscribes to Stack.state, so this overload recomposes on each new state; the
 * files route embeds the site name, so a site named blog goes to "files/blog".
 */
@Composable
fun SiteDetailScreen(navController: NavController, name: String) =
    SiteDetailScreen(Stack.state.collectAsState().value, name, { navController.popBackStack() },
        { navController.navigate("backups") }, { navController.navigate("files/$name") })

@Composable
internal fun ColumnScope.portCell(
    title: String,
    context: Context,
    site: Site,
    disabled: Boolean,
    onOpenChange: (Boolean) -> Unit,
) {
    // The link title opens the site; tapping the port opens its editor.
    Cell(title, color = ios.blue, multiline = true, onClick = {
        context.startActivity(
            Intent(Intent.ACTION_VIEW, Uri.parse("http://127.0.0.1:${site.port}"))
        )
    })
    // Tapping only reports the editor as open; the port itself is not changed here.
    Cell(
        stringResource(R.string.port), value = site.port.toString(),
        chevron = true, disabled = disabled, onClick = { onOpenChange(true) },
    )
}

/**
 * The pill counts as up only when the site is not stopped and the server is running, so a serving
 * site on a stopped server shows the serving label but not up.
 */
@Composable
internal fun ColumnScope.statusCell(
    site: Site,
    disabled: Boolean,
    context: Context,
    store: Stack.State,
) {
    // Start is not fingerprint-guarded; stop is.
    Cell(
        stringResource(R.string.site_status),
        divider = true,
        trailing = { StatusPill(stringResource(if (site.stopped) R.string.site_stopped else R.string.site_serving), !site.stopped && store.running) },
    )
    // Label and colour follow site.stopped, so the same row starts a stopped site in blue and
    // stops a serving one in red; disabled applies to both actions.
    Cell(
        stringResource(if (site.stopped) R.string.site_start else R.string.site_stop),
        color = if (site.stopped) ios.blue else ios.red,
        disabled = disabled,
        onClick = {
            if (site.stopped) Stack.setSiteStopped(site.name, false)
            else Fingerprint.guard(
                context, tr(R.string.fingerprint_stop_site, site.name),
            ) { Stack.setSiteStopped(site.name, true) }
        },
    )
}

/**
 * Builds one tappable row per link, then a single copy row that copies only the first link.
 */
@Composable
internal fun ColumnScope.linksCell(
    links: List<String>,
    copy: (String) -> Unit,
    context: Context
) {
    for (link in links) {
        Cell(
            link.removePrefix("https://"),
            subtitle = stringResource(R.string.public_domain),
            color = ios.blue,
            onClick = { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(link))) },
            trailing = { Icon(Icons.AutoMirrored.Filled.OpenInNew, contentDescription = null) },
        )
    }
    // first() throws on an empty list; this relies on the caller rendering this cell only when
    // domains is non-empty.
    Cell(stringResource(R.string.copy_link), color = ios.blue, onClick = { copy(links.first()) })
}

/**
 * The switch passes its new value straight to Stack.setTunnel; the rows below follow site.tunnel,
 * so they change only once a new site state arrives.
 */
@Composable
internal fun ColumnScope.publicLinkCell(
    site: Site,
    link: String?,
    context: Context,
    copy: (String) -> Unit,
    store: Stack.State,
    disabled: Boolean
) {
    // The divider is drawn only when tunnel rows follow below.
    Cell(
        stringResource(R.string.public_link),
        divider = site.tunnel,
        trailing = {
            IosSwitch(
                site.tunnel, { Stack.setTunnel(site.name, it) },
                stringResource(R.string.public_link_switch), !disabled,
            )
        },
    )
    if (site.tunnel) {
        if (link != null) {
            // With a link, an opening row and a copy row both use that same link.
            Cell(link, color = ios.blue, multiline = true, onClick = {
                context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(link)))
            })
            Cell(stringResource(R.string.copy_link), color = ios.blue, onClick = { copy(link) })
        } else {
            // A null link with the tunnel on means either the server is stopped or the tunnel is
            // still opening.
            val status = stringResource(
                if (!store.running) R.string.server_is_stopped
                else R.string.tunnel_opening
            )
            Cell(status, color = ios.secondary)
        }
    }
}

/**
 * The subtitle joins name and folder, so a site blog in folder www shows "blog · www".
 */
@Composable
internal fun ColumnScope.namesCell(
    site: Site,
    disabled: Boolean,
    openFiles: () -> Unit,
    onRename: () -> Unit
) {
    Cell(
        stringResource(R.string.name_and_folder),
        subtitle = site.name + " · " + site.folderName,
        chevron = true, disabled = disabled, onClick = onRename,
    )
    // The full path from Stack.sitePath is shown as plain multiline text with no click action.
    Cell(Stack.sitePath(site), multiline = true)
    // This row takes no disabled flag, so the file manager stays reachable while the rename row is
    // disabled.
    Cell(
        stringResource(R.string.file_manager),
        icon = { Icon(Icons.Filled.Folder, contentDescription = null) },
        chevron = true, onClick = openFiles,
    )
}
