/*
 * Builds a full-screen services page from one Stack.State snapshot, with a nav bar whose back
 * button calls back. It lists the entries of SERVICES, dropping mail, apache and litespeed unless
 * the state shows them enabled or installed, then shows the add-ons group, then one row per site
 * whose server is an app. Running rows show green status text, and stopped rows show a stopped
 * stamp that is also given state.running. Every row is rebuilt from the state on each
 * recomposition.
 */
package dev.gna.wbpanel.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import dev.gna.wbpanel.R
import dev.gna.wbpanel.hosting.Stack
import androidx.compose.runtime.State

@Composable
internal fun ServicesScreen(state: Stack.State, back: () -> Unit) {
    Column(Modifier.fillMaxSize()) {
        NavBar(stringResource(R.string.services), stringResource(R.string.home), back)
        Page {
        Activity(state)
        // Mail, Apache and LiteSpeed are only listed when enabled or installed.
        val shown = SERVICES.filter {
            // The litespeed entry is matched by the add-on named openlitespeed, and any name not
            // listed here is always shown.
            when (it) {
                "mail" -> state.mail.enabled
                "apache" -> state.addons.any { a -> a.name == "apache" && a.installed != null }
                "litespeed" -> state.addons.any { a -> a.name == "openlitespeed" && a.installed != null }
                else -> true
            }
        }
        Group(footer = stringResource(R.string.services_footer)) {
            // Only the last row has no divider, so with three rows (lastIndex 2) rows 0 and 1 get
            // one.
            shown.forEachIndexed { i, name ->
                val on = state.services[name] == true
                // A running service shows its RAM when usage has a figure for it, otherwise plain
                // running text.
                Cell(serviceName(name), { StatusDot(on) },
                    stateText = if (on) state.usage?.ramByService?.get(name)
                        ?.let { stringResource(R.string.service_running_ram, bytes(it)) }
                        ?: stringResource(R.string.service_running) else null,
                    stateColor = ios.green,
                    divider = i < shown.lastIndex,
                    trailing = if (!on) ({ Stamp(stringResource(R.string.service_stopped), state.running) }) else null)
            }
        }
        AddonsGroup(state)
        val shownApps = state.sites.filter { it.server.app }
        // The whole apps group is left out when no site runs an app server.
        if (shownApps.isNotEmpty()) Group(stringResource(R.string.apps_services)) {
            shownApps.forEachIndexed { i, site ->
                val on = state.apps[site.name] == true
                Cell(site.name, { SiteIcon(site, { IconBadge(Glyph.APP, serverColor(site.server), filled = true) }) },
                    subtitle = "${site.server.label} · ${site.startCommand}",
                    stateText = if (on) stringResource(R.string.service_running) else null,
                    stateColor = ios.green,
                    divider = i < shownApps.lastIndex,
                    trailing = if (!on) ({ Stamp(stringResource(R.string.service_stopped), state.running) }) else null)
            }
        }
        }
    }
}
