/*
 * Lists the stack's sites and lets each one either open its WordPress login or start a WordPress
 * install, based on a Stack.State snapshot. Clicking a row without WordPress stores that site's
 * name in a remembered state. The install dialog then shows for that name until its dismiss
 * callback clears it. A separate helper turns cron schedule strings into readable text.
 */
package dev.gna.wbpanel.ui

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import dev.gna.wbpanel.R
import dev.gna.wbpanel.hosting.Site
import dev.gna.wbpanel.hosting.Stack
import dev.gna.wbpanel.tr
import androidx.compose.runtime.State

@Composable
internal fun WordPressScreen(state: Stack.State, onBack: () -> Unit) {
    val ctx = LocalContext.current
    // Name of the site whose install dialog is shown, or null when none is.
    val installing = remember { mutableStateOf<String?>(null) }
    // True when no operation is running. Installs are offered only in this state.
    val idle = state.busy == null
    Column(Modifier.fillMaxSize()) {
        NavBar("WordPress", stringResource(R.string.home), onBack)
        Page {
            Activity(state)
            Group(null, if (!state.running) stringResource(R.string.wp_needs_server)
                        else stringResource(R.string.wp_footer)) {
                // The placeholder cell has no divider because it is the only row in the group.
                if (state.sites.isEmpty()) Cell(stringResource(R.string.wp_need_site), divider = false)
                state.sites.forEachIndexed { i, site ->
                    val has = site.name in state.wordpress
                    // Installed rows stay enabled even while busy or stopped. An install row needs
                    // idle, a running server and PHP.
                    Cell(site.name,
                        badge = {
                            IconBadge(Glyph.APP, if (has) ios.blue else ios.gray)
                        },
                        subtitle = stringResource(
                            when {
                                // Checked before PHP, so a site that has WordPress but no PHP
                                // still reads as installed.
                                has -> R.string.wp_installed
                                !site.php -> R.string.wp_needs_php
                                else -> R.string.wp_not_installed
                            }),
                        value = stringResource(if (has) R.string.open else R.string.install),
                        valueColor = ios.blue,
                        divider = i < state.sites.lastIndex,
                        enabled = has || (idle && state.running && site.php),
                        onClick = remember(has, ctx, site) {
                            {
                                if (has) openLogin(ctx) { Stack.wordPressLoginUrl(site.name) }
                                else installing.value = site.name
                            }
                        })
                }
            }
        }
    }
    // Read into a local so the null check smart-casts to String.
    val toInstall = installing.value
    if (toInstall != null) WordPressDialog(toInstall, remember { { installing.value = null } })
}

/**
 * Only exact string matches get a fixed phrase. For example, "0 4 * * *" falls to the generic text
 * that embeds the raw schedule.
 */
internal fun describeCron(schedule: String): String = when (schedule) {
    "* * * * *" -> tr(R.string.cron_every_minute)
    "*/5 * * * *" -> tr(R.string.cron_every_5)
    "0 * * * *" -> tr(R.string.cron_every_hour)
    "0 3 * * *" -> tr(R.string.cron_daily_3)
    else -> tr(R.string.cron_schedule, schedule)
}
