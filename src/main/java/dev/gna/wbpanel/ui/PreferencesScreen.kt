/*
 * Builds a composable settings screen from a Stack.State snapshot, laid out as a navigation bar
 * over a page of grouped cells. Each of the two switches keeps local state seeded from Settings
 * and writes to Settings before updating that state, so the view follows what was saved. Grant
 * states, fingerprint availability and the saved fingerprint flag are cached under the version
 * key, so the caller must change version to have them read again. Leaving the screen goes through
 * the onBack and onLicenses callbacks.
 */
package dev.gna.wbpanel.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.PowerManager
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import dev.gna.wbpanel.R
import dev.gna.wbpanel.tr
import dev.gna.wbpanel.Settings
import dev.gna.wbpanel.hosting.Stack
import dev.gna.wbpanel.service.KeepAlive
import androidx.compose.material3.Switch
import androidx.compose.runtime.State
import dev.gna.wbpanel.service.ServerService

// Settings page: general, permissions, engine and about groups.
@Composable
internal fun PreferencesScreen(state: Stack.State, version: Int, onBack: () -> Unit, onLicenses: () -> Unit) {
    val ctx = LocalContext.current
    // Not keyed, so a stored autostart value changed elsewhere is not picked up until the screen
    // leaves composition and enters it again.
    var autostartOn by remember { mutableStateOf(Settings.autostart(ctx)) }
    // Re-read the grant state whenever the version key changes.
    val battery = remember(version) {
        (ctx.getSystemService(Context.POWER_SERVICE) as PowerManager)
            .isIgnoringBatteryOptimizations(ctx.packageName)
    }
    // Only Xiaomi devices report a MIUI autostart state.
    val miuiAutostart = remember(version) { if (KeepAlive.isXiaomi()) KeepAlive.miuiAutostart(ctx) else null }
    val fpAvailable = remember(version) { Fingerprint.available(ctx) }
    // Keyed on version as well, so a version change drops any toggled value and reloads the saved
    // flag.
    var fpOn by remember(version) { mutableStateOf(Settings.fingerprint(ctx)) }
    // Runs the package lookup once per entry into composition; a null versionName shows as an
    // empty detail.
    val appVersion = remember {
        ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName ?: ""
    }
    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        NavBar(stringResource(R.string.settings), stringResource(R.string.home), onBack)
        Page {
            Activity(state)

            Group(
                stringResource(R.string.general),
                footer = stringResource(R.string.xiaomi_footer, "PanelHost"),
            ) {
                Cell(
                    title = stringResource(R.string.autostart),
                    control = {
                        Switch(
                            checked = autostartOn,
                            onCheckedChange = { on ->
                                Settings.setAutostart(ctx, on)
                                if (on && state.installed && !state.running) ServerService.start(ctx)
                                autostartOn = on
                            },
                        )
                    },
                )
            }

            Group(stringResource(R.string.permissions)) {
                Card(stringResource(R.string.setup_card_title), stringResource(R.string.setup_card_body))
                Cell(
                    title = stringResource(R.string.unrestricted_battery),
                    green = battery,
                    onClick = if (battery) null else ({ KeepAlive.requestExemptionOrSettings(ctx) }),
                )
                // A null value means the vendor check did not apply, so the row is hidden rather
                // than shown as not granted.
                if (miuiAutostart != null) {
                    Cell(
                        title = stringResource(R.string.miui_autostart),
                        green = miuiAutostart,
                        onClick = if (miuiAutostart) null else ({ KeepAlive.openMiuiAutostart(ctx) }),
                    )
                }
                // Only offered when the device supports fingerprint unlock.
                if (fpAvailable) Cell(
                    title = stringResource(R.string.use_fingerprint),
                    control = {
                        Switch(
                            checked = fpOn,
                            onCheckedChange = { on ->
                                Fingerprint.ask(ctx, tr(if (on) R.string.fingerprint_enable else R.string.fingerprint_disable)) {
                                    // The saved setting and the switch change only inside the
                                    // callback given to Fingerprint.ask, so the switch stays where
                                    // it was until that callback runs.
                                    Settings.setFingerprint(ctx, on); fpOn = on
                                }
                            },
                        )
                    },
                )
            }

            Group(stringResource(R.string.engine)) {
                Cell(
                    title = stringResource(R.string.type),
                    detail = stringResource(
                        if (state.installed) R.string.engine_native else R.string.engine_not_ready,
                    ),
                )
                // Installed addons follow the bundled server, with the last
                // version component dropped.
                val servers = listOf("nginx 1.31") +
                    state.addons.filter { it.installed != null }.map { a ->
                        val v = a.installed!!.substringBeforeLast('.')
                        // For an installed value of 1.25.3 the row reads the label plus 1.25. A
                        // value with no dot is kept whole. A value like v2.0 becomes v2, which
                        // does not start with a digit, so only the label is shown.
                        if (v.firstOrNull()?.isDigit() == true) "${a.label} $v" else a.label
                    }
                // The bundled entry always comes first, followed by the addons in state.addons
                // order, joined with a middle dot.
                Cell(title = stringResource(R.string.web_servers), subtitle = servers.joinToString(" · "))
                Cell(title = "PHP", detail = "8.5")
                Cell(title = stringResource(R.string.database), detail = "MariaDB 13", divider = false)
            }

            Group(stringResource(R.string.about, "PanelHost")) {
                Cell(title = stringResource(R.string.version), detail = appVersion)
                Cell(title = stringResource(R.string.developer), detail = "Acme Labs")
                Cell(
                    title = stringResource(R.string.website),
                    detail = "acme-labs.example",
                    color = ios.blue,
                    onClick = remember(ctx) {
                        { ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://acme-labs.example"))) }
                    },
                )
                Cell(
                    title = stringResource(R.string.licenses_and_source),
                    chevron = true,
                    divider = false,
                    onClick = onLicenses,
                )
            }
        }
    }
}
