/*
 * Renders the tunnel page from a Stack.State snapshot in three sections: a named-tunnel section,
 * the Cloudflare account section and the list of local sites with their tunnel addresses. Actions
 * either call Stack directly or set one of two local flags that open a dialog drawn after the
 * page. The token dialog passes its text to Stack.setTunnelToken, and the remove dialog passes
 * null to the same call. One shared copy lambda puts text on the clipboard and shows a toast.
 */
package dev.gna.wbpanel.ui

import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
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
import dev.gna.wbpanel.R
import dev.gna.wbpanel.hosting.Stack
import dev.gna.wbpanel.tr
import androidx.compose.runtime.State

/** Сторінка Cloudflare Tunnel — свій домен (named tunnel). */
@Composable
internal fun TunnelScreen(state: Stack.State, onBack: () -> Unit) {
    val context = LocalContext.current
    val clipboard = LocalClipboardManager.current
    // Any non-null busy value counts as busy. It disables logout and login here and is passed on
    // as locked to TunnelContent.
    val busy = state.busy != null
    // The MutableState holder itself is handed to TunnelContent as showPaste, so that code can
    // open the dialog by writing to it, while this function uses the delegated tokenDialog.
    val tokenOpen = remember { mutableStateOf(false) }
    var tokenDialog by tokenOpen
    val removeOpen = remember { mutableStateOf(false) }
    var removeDialog by removeOpen
    // hasToken depends only on whether namedTunnel is present, not on its value.
    val namedTunnel = state.namedTunnel != null

    // Копіює текст у буфер обміну й показує підказку.
    val copy = remember(clipboard, context) {
        { text: String ->
            clipboard.setText(AnnotatedString(text))
            Toast.makeText(context, tr(R.string.copied), Toast.LENGTH_SHORT).show()
        }
    }

    Column(modifier = Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        NavBar(stringResource(R.string.cloudflare_tunnel), stringResource(R.string.home), onBack)

        Page {
            Activity(state)

            Group(stringResource(R.string.own_domain), stringResource(R.string.tunnel_steps)) {
                TunnelContent(
                    st = state,
                    hasToken = namedTunnel,
                    locked = busy,
                    onTunnel = copy,
                    showPaste = tokenOpen,
                    showRemove = removeOpen,
                )
            }

            val url = state.cloudflareLoginUrl
            Group(stringResource(R.string.cloudflare_account), stringResource(R.string.cloudflare_account_footer)) {
                // Three cases: when logged in, a logout row is shown. When not logged in and a
                // login URL is pending, authorize and copy-link rows are shown, and the copy row
                // stays enabled while busy. With no URL, a row that starts login is shown.
                if (state.cloudflareLoggedIn) {
                    Cell(stringResource(R.string.cloudflare_logged_in), value = "✓", valueColor = ios.green)
                    Cell(
                        stringResource(R.string.cloudflare_logout),
                        tint = ios.red, divider = false, enabled = !busy,
                        onClick = { Stack.cloudflareLogout() },
                    )
                } else {
                    if (url != null) {
                        Cell(
                            stringResource(R.string.cloudflare_authorize), tint = ios.blue,
                            subtitle = stringResource(R.string.cloudflare_authorize_hint), chevron = true,
                            onClick = { openUrl(context, url) },
                        )
                        Cell(stringResource(R.string.copy_link), tint = ios.blue, divider = false, onClick = { copy(url) })
                    } else {
                        Cell(
                            stringResource(R.string.cloudflare_login), tint = ios.blue,
                            divider = false, enabled = !busy, onClick = { Stack.startCloudflareLogin() },
                        )
                    }
                }
            }

            Group(stringResource(R.string.sites), stringResource(R.string.tunnel_sites_footer)) {
                if (state.sites.isEmpty()) Cell(stringResource(R.string.sites_empty_dot), divider = false)
                state.sites.forEachIndexed { i, site ->
                    val local = "http://localhost:${site.port}"
                    // Локальна адреса і, якщо є, адреса тунелю з нового рядка.
                    val rowSub = local + (state.tunnels[site.name]?.let { "\n$it" } ?: "")
                    // Tapping copies only the local address, never the tunnel address. With three
                    // sites, only indices 0 and 1 get a divider.
                    Cell(
                        site.name,
                        leading = { SiteIcon(site, { IconBadge(Glyph.GLOBE, serverColor(site.server), filled = true) }) },
                        subtitle = rowSub,
                        value = stringResource(R.string.copy),
                        valueColor = ios.blue,
                        onClick = { copy(local) },
                        divider = i < state.sites.lastIndex,
                    )
                }
            }
        }
    }

    // The token state is remembered inside this branch, so it is discarded when the dialog closes
    // and starts empty on each opening. Save is enabled only for non-blank text, and that text is
    // passed untrimmed.
    if (tokenDialog) {
        val token = remember { mutableStateOf("") }
        IosDialog(
            title = stringResource(R.string.tunnel_token_title),
            positive = stringResource(R.string.save),
            onPositive = { Stack.setTunnelToken(token.value); tokenDialog = false },
            onDismiss = { tokenDialog = false },
            confirmEnabled = token.value.isNotBlank(),
        ) { TunnelDialogContent(state, token) }
    }
    // Confirming passes null to the same setter that saves a token, which clears it.
    if (removeDialog) {
        IosDialog(
            title = stringResource(R.string.tunnel_remove_token),
            positive = stringResource(R.string.remove),
            destructive = true,
            onPositive = { Stack.setTunnelToken(null); removeDialog = false },
            onDismiss = { removeDialog = false },
            content = ScreenSlots.tunnelRemoveBody,
        )
    }
}
