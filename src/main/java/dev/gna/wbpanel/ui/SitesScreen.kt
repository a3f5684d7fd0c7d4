/*
 * Shows the stack's sites and opens a dialog for adding one, with the screen's content picked by
 * the stack state. When the stack is not installed it shows a placeholder. When there are no sites
 * it shows an empty cell and an add button. Otherwise it lists every site with its server label
 * and port. Both add controls set one local flag, and the new-site dialog is composed while that
 * flag is true.
 */
package dev.gna.wbpanel.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import dev.gna.wbpanel.R
import dev.gna.wbpanel.Settings
import dev.gna.wbpanel.hosting.Stack
import dev.gna.wbpanel.tr
import androidx.compose.runtime.State

/** Lists the stack's sites. */
@Composable
internal fun SitesScreen(
    state: Stack.State,
    allowNew: Boolean,
    onBack: () -> Unit,
    onSiteClick: (String) -> Unit,
) {
    // Keyless remember, so the dialog opens on first composition only when allowNew is true and
    // the stack is installed; later changes to either do not reopen it.
    var newSite by remember { mutableStateOf(allowNew && state.installed) }
    // Address shown in the hint, looked up again when the running state changes.
    val ip = remember(state.running) {
        // Uses the first local address, and falls back to a translated placeholder when none is
        // found.
        Settings.localIps().firstOrNull() ?: tr(R.string.phone_ip)
    }
    Column(Modifier.fillMaxSize()) {
        // The plus action is disabled while a busy operation is set or the stack is not installed.
        NavBar(
            title = stringResource(R.string.sites),
            back = stringResource(R.string.home),
            onBack = onBack,
            action = {
                NavAction(
                    Glyph.PLUS,
                    stringResource(R.string.new_site),
                    enabled = state.busy == null && state.installed,
                ) { newSite = true }
            },
        )
        Page {
            // Composed above all three branches, so it shows whatever the stack state is.
            Activity(state)
            if (!state.installed) {
                // Nothing to add a site to until the stack is installed, so no
                // button.
                Group(content = ScreenSlots.sitesNeedEngineCell)
            } else if (state.sites.isEmpty()) {
                Group(
                    footer = stringResource(R.string.sites_own_port),
                    content = ScreenSlots.sitesEmptyCell,
                )
                // Enabled like the bar's plus action: nothing busy, and the stack is installed.
                PrimaryButton(
                    stringResource(R.string.new_site),
                    enabled = state.busy == null,
                ) { newSite = true }
            } else {
                // The footer gives the open hint with the remembered address only while the stack
                // is running.
                Group(
                    footer =
                        if (state.running)
                            stringResource(R.string.sites_open_hint, ip)
                        else
                            stringResource(R.string.sites_stopped_hint),
                ) {
                    // Every row but the last gets a divider; with three sites, indices 0 and 1 get
                    // one and 2 does not.
                    state.sites.forEachIndexed { i, s ->
                        Cell(
                            title = s.name,
                            subtitle =
                                if (s.stopped)
                                    stringResource(
                                        R.string.site_subtitle_stopped,
                                        s.server.label, s.port,
                                    )
                                else
                                    stringResource(
                                        R.string.site_subtitle,
                                        s.server.label, s.port,
                                    ),
                            divider = i < state.sites.lastIndex,
                            chevron = true,
                            onClick = { onSiteClick(s.name) },
                            icon = {
                                SiteIcon(s, {
                                    // The badge colour comes from the site's server type.
                                    IconBadge(
                                        Glyph.GLOBE,
                                        serverColor(s.server),
                                        filled = true,
                                    )
                                })
                            },
                        )
                    }
                }
            }
        }
    }
    // Sits outside the Column, and the callback clears the flag, which removes the dialog.
    if (newSite) {
        NewSiteDialog(state) { newSite = false }
    }
}
