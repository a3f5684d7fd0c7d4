package dev.gna.wbpanel.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import dev.gna.wbpanel.R
import dev.gna.wbpanel.hosting.ServerType
import dev.gna.wbpanel.hosting.Site
import dev.gna.wbpanel.hosting.Stack
import dev.gna.wbpanel.tr
import androidx.compose.runtime.State

@Composable
internal fun NewSiteDialog(state: Stack.State, onChange: () -> Unit) {
    val ctx = LocalContext.current
    val name = remember { mutableStateOf("") }
    // Prefilled once, on first composition.
    val port = remember { mutableStateOf(Stack.nextPort().toString()) }
    val folder = remember { mutableStateOf("") }
    // Falls back to NGINX when no server type is available.
    val type = remember { mutableStateOf(state.available.firstOrNull() ?: ServerType.NGINX) }
    val wordpress = remember { mutableStateOf(false) }
    val php = remember { mutableStateOf(true) }
    val err = remember { mutableStateOf<String?>(null) }

    val app = type.value.app
    val title = stringResource(R.string.new_site)
    val saveLabel = stringResource(R.string.save)
    // Keyed only on app, ctx and onChange; the lambda still reads the current field values when
    // invoked, because each field is a remembered state.
    val save = remember(app, ctx, onChange) {
        {
            // A non-numeric or empty port becomes 0 and goes to validation as such.
            val site = Site(
                name = name.value, port = port.value.toIntOrNull() ?: 0, server = type.value,
                // WordPress needs PHP; app servers never get it.
                php = (php.value || wordpress.value) && !app,
                // an empty folder means the site's name
                folder = folder.value.ifEmpty { null },
            )
            err.value = Stack.validate(site)
            // Saving and closing happen only after validation passes and the fingerprint callback
            // runs.
            if (err.value == null) Fingerprint.guard(ctx, tr(R.string.fingerprint_create_site, site.name)) {
                // The WordPress flag survives switching to an app type while its switch is hidden,
                // so !app discards a stale true here.
                Stack.saveSite(site, installWordPress = wordpress.value && !app)
                onChange()
            }
        }
    }
    IosDialog(title = title, confirmLabel = saveLabel, onConfirm = save, onCancel = onChange) {
        NewSiteDialogContent(state, app, name, port, folder, type, wordpress, err, php)
    }
}
