/*
 * Renders the pairing confirmation dialog and the home screen. PairingDialog reads the pending
 * request from ServerService.pairRequest, asks pendingPairing for its code, and clears the request
 * to close itself. Home passes server state and a shared address-info flag to homePage, then shows
 * an info dialog while that flag is true.
 */
package dev.gna.wbpanel.ui

import android.widget.Toast
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.sp
import dev.gna.wbpanel.R
import dev.gna.wbpanel.Settings
import dev.gna.wbpanel.tr
import dev.gna.wbpanel.hosting.Stack
import dev.gna.wbpanel.service.ServerService
import androidx.compose.runtime.State

/** Диалог подтверждения запроса на сопряжение. */
@Composable
internal fun PairingDialog() {
    // With no pending request nothing is drawn, so setting pairRequest to null hides the dialog on
    // recomposition.
    val req = ServerService.pairRequest.collectAsState().value ?: return
    // Keyed on req, so the code is fetched once per new request.
    val code = remember(req) { ServerService.pendingPairing(req) }
    val close = remember { { ServerService.pairRequest.value = null } }
    // A null code means the request cannot be paired, so both buttons only clear it.
    if (code == null) {
        IosDialog(
            title = stringResource(R.string.pairing_invalid_title),
            confirmText = stringResource(R.string.got_it),
            onConfirm = close,
            onDismiss = close,
            content = ScreenSlots.pairingInvalidBody,
        )
        return
    }
    val ctx = LocalContext.current
    val ok = stringResource(R.string.pairing_confirm)
    val title = stringResource(R.string.pairing_title)
    val approve = remember(req, ctx) {
        {
            // A false result shows the expired message; the toast and close run either way.
            val msg = if (ServerService.approvePairing(req)) {
                tr(R.string.pairing_done)
            } else {
                tr(R.string.pairing_expired)
            }
            Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show()
            close()
        }
    }
    IosDialog(
        title = title,
        confirmText = ok,
        onConfirm = approve,
        onDismiss = close,
    ) {
        Text(stringResource(R.string.pairing_body, code, "PanelHost"), color = ios.label)
        Text(stringResource(R.string.pairing_hint), color = ios.secondary, fontSize = 14.sp)
    }
}

// Главный экран.
@Composable
internal fun Home(state: Stack.State, pickIndex: Int, nav: (Screen) -> Unit) {
    val ctx = LocalContext.current
    // Адрес пересчитывается при смене состояния сервера или индекса.
    val ip = remember(state.running, pickIndex) { Settings.localIps().firstOrNull() }
    // Staging is allowed only while busy is null.
    val canStage = state.busy == null
    // The state object itself goes to homePage so it can raise the flag read below.
    val addressInfoState = remember { mutableStateOf(false) }
    var showAddressInfo by addressInfoState
    Page {
        homePage(ip, state, pickIndex, canStage, ctx, nav, addressInfoState, this)
    }
    if (showAddressInfo) {
        IosDialog(
            title = stringResource(R.string.site_files_title),
            confirmText = stringResource(R.string.got_it),
            onConfirm = { showAddressInfo = false },
            onDismiss = { showAddressInfo = false },
            content = ScreenSlots.siteFilesBody,
        )
    }
}
