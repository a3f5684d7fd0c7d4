/*
 * Builds sections of the home screen as column extensions placed by the caller. The network group
 * shows a web admin switch whose state lives in caller-owned MutableState and is passed to
 * ServerService on each toggle. While the switch is on, it adds rows for QR scanning, copying the
 * password and replacing it. The tile groups hand lists of Tile to TileGrid along with the
 * installed flag from Stack.State.
 */
package dev.gna.wbpanel.ui

import android.content.Context
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import com.journeyapps.barcodescanner.ScanIntentResult
import com.journeyapps.barcodescanner.ScanOptions
import dev.gna.wbpanel.R
import dev.gna.wbpanel.hosting.Stack
import dev.gna.wbpanel.service.ServerService
import dev.gna.wbpanel.tr
import dev.gna.wbpanel.webadmin.WebAdmin

@Composable
internal fun ColumnScope.homeNetworkGroup(
    ip: String?,
    scanner: ManagedActivityResultLauncher<ScanOptions, ScanIntentResult?>,
    cm: ClipboardManager,
    ctx: Context,
    serverState: State<Boolean>,
    webAdminOn: MutableState<Boolean>,
    webPassword: MutableState<String>,
) {
        // The divider is drawn only when the web admin rows follow. The switch sets the local
        // state before calling ServerService, so the extra rows appear on the next recomposition
        // without waiting for the service.
        Cell(
            title = stringResource(R.string.web_admin),
            leading = { IconBadge(Glyph.GLOBE, if (serverState.value) ios.green else ios.gray) },
            subtitle = if (webAdminOn.value) "http://${ip ?: tr(R.string.phone_ip)}:${WebAdmin.PORT}"
                       else stringResource(R.string.web_admin_off),
            divider = webAdminOn.value,
            trailing = {
                IosSwitch(checked = webAdminOn.value, onCheckedChange = { on ->
                    webAdminOn.value = on; ServerService.setWebAdmin(ctx, on)
                }, contentDescription = stringResource(R.string.web_admin_switch))
            },
        )
        // The rows below are shown only while the web admin is on.
        if (webAdminOn.value) {
        // Launches the QR scanner.
        Cell(
            stringResource(R.string.scan_qr),
            leading = { IconBadge(Glyph.QR, ios.blue) },
            tint = ios.blue,
            subtitle = stringResource(R.string.scan_qr_subtitle),
            chevron = true,
            onClick = {
                scanner.launch(
                    ScanOptions()
                        .setDesiredBarcodeFormats(ScanOptions.QR_CODE)
                        .setPrompt(tr(R.string.scan_qr_prompt))
                        .setBeepEnabled(false)
                        .setOrientationLocked(false)
                )
            },
        )
        // Tapping the row copies the password.
        Cell(
            stringResource(R.string.password), value = webPassword.value,
            onClick = {
                cm.setText(AnnotatedString(webPassword.value))
                Toast.makeText(ctx, tr(R.string.copied), Toast.LENGTH_SHORT).show()
            },
        )
        // The value returned by ServerService replaces webPassword, so the password row above
        // shows the new password and copies it. There is no divider because this is the group's
        // last row.
        Cell(
            stringResource(R.string.new_password), tint = ios.blue, divider = false,
            onClick = { webPassword.value = ServerService.regenerateWebPassword(ctx) },
        )
        }
}

@Composable
internal fun ColumnScope.homeTilesGroup(
    nav: (Screen) -> Unit,
    serverState: Stack.State,
    filesOpen: MutableState<Boolean>,
) {
    // Sites and New site both open Screen.Sites, the second with create = true. Files only sets
    // filesOpen and does not navigate. The two lists join into four tiles in a fixed order.
    TileGrid(listOf(
            Tile(Glyph.GLOBE, ios.blue, stringResource(R.string.sites)) { nav(Screen.Sites()) },
            Tile(Glyph.PLUS, ios.green, stringResource(R.string.new_site)) { nav(Screen.Sites(create = true)) },
            Tile(Glyph.FOLDER, ios.teal, stringResource(R.string.files)) { filesOpen.value = true },
        ) + listOf(
            Tile(Glyph.TRANSFER, ios.orange, stringResource(R.string.tunnel)) { nav(Screen.Tunnel) },
        ), serverState.installed)
}

@Composable
internal fun ColumnScope.homeInstalledTiles(
    installed: List<Tile>,
    serverState: Stack.State,
) {
    // Passes the caller's list as given, with the same installed flag as the main tiles.
    TileGrid(installed, serverState.installed)
}
