/*
 * Renders the tunnel rows and the token dialog body from a Stack.State snapshot, and lists bundled
 * components with their license labels and source pages. TunnelContent changes no state itself. It
 * passes taps on the tunnel id to onTunnel, and taps on the token actions set the caller's
 * showPaste or showRemove flag to true. TunnelDialogContent reads and writes the caller's
 * tokenText, so the caller keeps the typed token.
 */
package dev.gna.wbpanel.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.sp
import dev.gna.wbpanel.R
import dev.gna.wbpanel.hosting.Stack
import androidx.compose.runtime.State
import dev.gna.wbpanel.Texts
import kotlin.text.Regex

// Tunnel status rows plus the change/remove token actions.
@Composable
internal fun ColumnScope.TunnelContent(
    st: Stack.State,
    hasToken: Boolean,
    locked: Boolean,
    onTunnel: (String) -> Unit,
    showPaste: MutableState<Boolean>,
    showRemove: MutableState<Boolean>,
) {
    // Green only when the status text is the "connected" string in any of the app's languages; any
    // other status, or none, is shown in the secondary color.
    Cell(title = stringResource(R.string.status),
        detail = st.namedTunnel ?: stringResource(R.string.not_configured),
        detailColor = if (st.namedTunnel in Texts.all(R.string.tunnel_connected)) ios.green else ios.secondary)
    // Shown only when the state has a tunnel id; tapping passes that id, unchanged, to onTunnel.
    st.namedTunnelId?.let { id ->
        Cell(title = stringResource(R.string.tunnel_id), subtitle = id, mono = false, onClick = { onTunnel(id) })
    }
    // A non-null error adds its own red row after the status; null adds nothing.
    st.namedTunnelError?.let {
        Cell(title = it, titleColor = ios.red)
    }
    // One row serves both cases, changing an existing token or pasting a first one, and both set
    // the same paste flag. The separator is on only when the remove row follows, so the group's
    // last row never has one.
    Cell(
        title = stringResource(
            if (hasToken) R.string.tunnel_change_token else R.string.tunnel_paste_token,
        ),
        titleColor = ios.blue,
        disabled = locked,
        separator = hasToken,
        onClick = { showPaste.value = true },
    )
    // Removal is offered only when a token exists, and like the paste row it is disabled while
    // locked.
    if (hasToken) {
        Cell(title = stringResource(R.string.tunnel_remove_token), titleColor = ios.red,
            separator = false, disabled = locked, onClick = { showRemove.value = true })
    }
}

internal fun openUrl(ctx: Context, url: String) {
    // Throws ActivityNotFoundException when no app on the device handles the URI, and nothing here
    // catches it.
    ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
}

@Composable
internal fun ColumnScope.TunnelDialogContent(st: Stack.State, tokenText: MutableState<String>) {
    // Delegating to tokenText makes every edit visible to the caller that owns the state.
    var token by tokenText
    // Every edit is stored trimmed, so a token pasted with spaces or a trailing newline still
    // meets the length check below.
    Field(token, { token = it.trim() }, stringResource(R.string.token))
    // A bare 36-character tunnel id only works when logged in to Cloudflare.
    val looksLikeId = token.matches(Regex("[0-9a-fA-F-]{36}"))
    // The warning is advisory and does not block input. A UUID-shaped value such as 8-4-4-4-12 hex
    // groups triggers it, and the warning goes away once the login flag is true.
    if (looksLikeId && !st.cloudflareLoggedIn) {
        Text(stringResource(R.string.err_tunnel_id_needs_login), color = ios.red, fontSize = 14.sp)
    }
    Text(stringResource(R.string.tunnel_token_hint), color = ios.secondary, fontSize = 14.sp)
}

/**
 * Composable because several names and license labels come from string resources, which are
 * resolved in the current locale on each composition.
 */
@Composable
internal fun engineComponents(): List<Component> = listOf(
    Component("nginx", stringResource(R.string.lic_bsd2), "https://nginx.org/en/download.html"),
    Component("Apache HTTP Server", "Apache 2.0", "https://httpd.apache.org/download.cgi"),
    Component("OpenLiteSpeed", "GPL 3.0", "https://openlitespeed.org/downloads/"),
    Component("GNU C Library (glibc)", "LGPL 2.1", "https://www.gnu.org/software/libc/"),
    Component("PHP", stringResource(R.string.lic_php), "https://www.php.net/downloads"),
    Component("phpMyAdmin", "GPL 2.0", "https://www.phpmyadmin.net/downloads/"),
    Component("MariaDB Server", "GPL 2.0", "https://mariadb.org/download/"),
    Component("cloudflared", "Apache 2.0", "https://github.com/cloudflare/cloudflared"),
    Component("Node.js", stringResource(R.string.lic_node), "https://nodejs.org/en/download"),
    Component("npm", "Artistic 2.0", "https://github.com/npm/cli"),
    Component("Python", stringResource(R.string.lic_python), "https://www.python.org/downloads/"),
    Component("pip", "MIT", "https://pip.pypa.io/"),
    Component("Git", stringResource(R.string.lic_git), "https://git-scm.com/downloads"),
    Component("termux-exec", "Apache 2.0 / MIT", "https://github.com/termux/termux-exec-package"),
    Component("curl", stringResource(R.string.lic_curl), "https://curl.se/download.html"),
    Component("OpenSSL", "Apache 2.0", "https://www.openssl.org/source/"),
    Component("ICU", stringResource(R.string.lic_unicode), "https://github.com/unicode-org/icu"),
    Component(stringResource(R.string.lic_libgd_name), stringResource(R.string.lic_various), "https://github.com/libgd/libgd"),
    Component(
        stringResource(R.string.lic_termux_name),
        stringResource(R.string.lic_termux),
        "https://github.com/termux/termux-packages",
    ),
)

/**
 * Same shape as engineComponents, for the libraries and fonts in the app itself, returned in the
 * written order.
 */
@Composable
internal fun appComponents(): List<Component> = listOf(
    Component("Apache MINA SSHD", "Apache 2.0", "https://github.com/apache/mina-sshd"),
    Component("Ktor", "Apache 2.0", "https://github.com/ktorio/ktor"),
    Component(stringResource(R.string.lic_zxing_name), "Apache 2.0", "https://github.com/journeyapps/zxing-android-embedded"),
    Component(stringResource(R.string.lic_compose_name), "Apache 2.0", "https://developer.android.com/jetpack"),
    Component(stringResource(R.string.lic_kotlin_name), "Apache 2.0", "https://github.com/JetBrains/kotlin"),
    Component("Geist / Geist Mono", "OFL 1.1", "https://github.com/vercel/geist-font"),
)
