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

@Composable
private fun NewSiteDialog(state: Stack.State, onChange: () -> Unit) {
    val ctx = LocalContext.current
    var name by remember { mutableStateOf("") }
    // Prefilled once, on first composition.
    var port by remember { mutableStateOf(Stack.nextPort().toString()) }
    // Falls back to NGINX when no server type is available.
    var type by remember { mutableStateOf(state.available.firstOrNull() ?: ServerType.NGINX) }
    var github by remember { mutableStateOf(true) }
    var domain by remember { mutableStateOf("") }
    var ssl by remember { mutableStateOf(false) }
    var err by remember { mutableStateOf<String?>(null) }

    val app = type.app
    val title = stringResource(R.string.new_site)
    val saveLabel = stringResource(R.string.save)
    // Keyed only on app, ctx and onChange; the lambda still reads the current field values when
    // invoked, because each field is a remembered state delegate.
    val save = remember(app, ctx, onChange) {
        {
            // A non-numeric or empty port becomes 0 and goes to validation as such.
            val site = Site(
                name = name, port = port.toIntOrNull() ?: 0, type = type,
                remote = !app && (github || ssl),
                defaultDocumentRoot = app,
                // an empty domain or one equal to the site name is not stored
                domain = domain.trim().takeIf { it.isNotEmpty() && it != name },
            )
            err = Stack.validate(site)
            // Saving and closing happen only after validation passes and the fingerprint callback
            // runs.
            if (err == null) Fingerprint.guard(ctx, tr(R.string.fingerprint_create_site, site.name)) {
                // The ssl flag survives switching to an app type while its switch is hidden, so
                // !app discards a stale true here.
                Stack.saveSite(site, apportion = ssl && !app)
                onChange()
            }
        }
    }
    IosDialog(title = title, confirmLabel = saveLabel, onConfirm = save, onCancel = onChange) {
        newSiteDialogContent(state, app, { name }, { name = it }, { port }, { port = it },
            { domain }, { domain = it }, { type }, { type = it }, { ssl }, { ssl = it },
            { err = it }, { github }, { github = it })
    }
}

@Composable
private fun ColumnScope.newSiteDialogContent(
    state: Stack.State, app: Boolean,
    name: () -> String, setName: (String) -> Unit,
    port: () -> String, setPort: (String) -> Unit,
    domain: () -> String, setDomain: (String) -> Unit,
    type: () -> ServerType, setType: (ServerType) -> Unit,
    ssl: () -> Boolean, setSsl: (Boolean) -> Unit,
    setErr: (String?) -> Unit,
    github: () -> Boolean, setGithub: (Boolean) -> Unit,
) {
    formBlock(R.string.name_field) { IosFieldRow(name(), setName, Modifier) }
    formBlock(R.string.group_stack) {
        IosPairRow(
            { formValueRow(R.string.port_col){ IosFieldRow(port(), setPort, Modifier) } },
            { formValueRow(R.string.type_col){ PickerRow(type(), ServerType.entries, ServerType::name, setType) } },
        )
    }
    formBlock(R.string.domain_optional) {
        IosFieldRow(domain(), setDomain, Modifier, placeholder = stringResource(R.string.domain_hint))
    }
    // SSL and cloning only apply to non-app site types
    if(!app) formBlock(R.string.create_tab, footer = R.string.ssl_site_hint, trailing={Switch(ssl(), setSsl)}) {
        IosValueRow(R.string.generate_ssl, { Switch(ssl(), setSsl) })
        if(ssl()) RequirementNotice(StackCheck.SITE_SSL, Modifier)
    }
    formBlock(R.string.source_group, footer = R.string.source_hint) {
        // Shown off and disabled for app types, while the stored github value is kept for
        // switching back.
        IosValueRow(R.string.github_clone, { Switch(github() && !app, setGithub, enabled = !app) })
    }
}
