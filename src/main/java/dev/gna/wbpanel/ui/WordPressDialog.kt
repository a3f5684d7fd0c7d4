/*
 * Builds two Compose screens: a preferences list and a confirmation dialog for installing
 * WordPress. The preferences list reads the autostart and fingerprint flags from Settings once
 * into remembered state and writes each switch change back to Settings. It also checks
 * battery-optimization and vendor autostart status to decide which rows show a tap action. The
 * dialog passes the site name to Stack.installWordPress on confirm and then closes through the
 * caller's dismiss callback.
 */
package dev.gna.wbpanel.ui

import android.content.Context
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.sp
import dev.gna.wbpanel.R
import dev.gna.wbpanel.Settings
import dev.gna.wbpanel.hosting.Stack
import dev.gna.wbpanel.service.KeepAlive
import dev.gna.wbpanel.tr
import android.os.PowerManager
import androidx.compose.foundation.clickable

@Composable
private fun PreferencesScreen() {
    val context: Context = LocalContext.current
    // remember keeps these values across recompositions, so Settings is read only on first
    // composition; each switch handler updates both the state and Settings to keep them in step.
    var autostart by remember { mutableStateOf(Settings.autostart(context)) }
    var fingerprint by remember { mutableStateOf(Settings.fingerprint(context)) }
    val haveFpHw = Fingerprint.available(context)
    // Computed on every composition rather than held in state, so a change in exemption shows only
    // when something else recomposes this screen.
    val batteryWhitelisted = (context.getSystemService(Context.POWER_SERVICE) as PowerManager).isIgnoringBatteryOptimizations(context.packageName)
    // Nullable, and only true counts as allowed further down, so both null and false show the
    // to-do text.
    val miuiAutostartAllowed: Boolean? = KeepAlive.miuiAutostart(context)
    LazyColumn {
        item {
            Group {
                Cell(
                    stringResource(R.string.autostart),
                    icon = { IconBadge(Glyph.POWER, ios.green) },
                    trailing = {
                        IosSwitch(
                            autostart,
                            { on ->
                                autostart = on
                                // Setting the state first redraws the switch at once; the new
                                // value is then persisted.
                                Settings.setAutostart(context, on)
                            },
                            stringResource(R.string.autostart_switch),
                        )
                    },
                )
            }
            Group {
                Cell(
                    stringResource(R.string.fingerprint),
                    icon = { IconBadge(Glyph.LOCK, ios.blue) },
                    value = when {
                        // Branch order matters: a missing sensor wins over the stored flag, so a
                        // stored true with no hardware still shows the missing text.
                        !haveFpHw -> stringResource(R.string.fingerprint_missing)
                        fingerprint -> stringResource(R.string.fingerprint_on)
                        else -> stringResource(R.string.fingerprint_off)
                    },
                    // Without a usable sensor the switch stays available only to turn protection off
                    enabled = haveFpHw || fingerprint,
                    trailing = {
                        IosSwitch(
                            fingerprint,
                            { on ->
                                Fingerprint.ask(context, tr(if (on) R.string.fingerprint_enable else R.string.fingerprint_disable)) {
                                    // The setting and the switch change only inside the callback
                                    // handed to Fingerprint.ask, so the switch stays put until
                                    // that callback runs.
                                    Settings.setFingerprint(context, on); fingerprint = on
                                }
                            },
                            stringResource(R.string.fingerprint_switch),
                            haveFpHw || fingerprint,
                        )
                    },
                )
                // Once exempt, onClick is null and the row is not tappable; the divider appears
                // only when the Xiaomi row follows below.
                Cell(
                    stringResource(R.string.battery),
                    icon = { IconBadge(Glyph.POWER, ios.orange) },
                    value = if (batteryWhitelisted) stringResource(R.string.battery_ok)
                            else stringResource(R.string.battery_todo, "PanelHost"),
                    accessory = stringResource(if (batteryWhitelisted) R.string.enabled else R.string.open),
                    valueTint = if (batteryWhitelisted) ios.secondary else ios.blue,
                    divider = KeepAlive.isXiaomi(),
                    onClick = if (batteryWhitelisted) null else ({ KeepAlive.requestExemptionOrSettings(context) }),
                )
                // Unlike the battery row, this row keeps its click action even after autostart is
                // allowed, so it can always reopen the vendor screen.
                if (KeepAlive.isXiaomi()) {
                    val miuiOk = miuiAutostartAllowed == true
                    Cell(
                        stringResource(R.string.miui_autostart),
                        icon = { IconBadge(Glyph.POWER, ios.green) },
                        value = if (miuiOk) stringResource(R.string.miui_autostart_ok)
                                else stringResource(R.string.miui_autostart_todo, "PanelHost"),
                        accessory = stringResource(if (miuiOk) R.string.enabled else R.string.open),
                        valueTint = if (miuiOk) ios.secondary else ios.blue,
                        divider = false,
                        onClick = { KeepAlive.openMiuiAutostart(context) },
                    )
                }
            }
        }
    }
}

@Composable
internal fun WordPressDialog(name: String, onDismiss: () -> Unit) {
    IosDialog(
        title = stringResource(R.string.install_wordpress),
        confirm = stringResource(R.string.install),
        onConfirm = { Stack.installWordPress(name); onDismiss() },
        onDismiss = onDismiss,
    ) {
        // The site name fills the placeholder in the download text, matching the name passed to
        // the installer.
        Text(stringResource(R.string.wp_dialog_download, name), color = ios.label)
        Text(stringResource(R.string.wp_dialog_database), color = ios.label)
        Text(stringResource(R.string.wp_dialog_after), color = ios.secondary, fontSize = 14.sp)
    }
}
