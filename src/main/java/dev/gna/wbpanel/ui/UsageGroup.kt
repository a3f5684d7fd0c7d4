/*
 * Renders the usage section of the panel: a banner when any quota is reached, then meters for CPU,
 * server RAM, phone RAM and network, this month's internet traffic, and a bandwidth-limit cell.
 * Figures come from a Usage snapshot and a Stack.State passed in by the caller. The only local
 * state is showDialog and the dialog's text input. Saving the dialog passes the typed number to
 * Stack.setBandwidthLimit, or 0 when the text is not an integer.
 */
package dev.gna.wbpanel.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.gna.wbpanel.R
import dev.gna.wbpanel.hosting.Stack
import dev.gna.wbpanel.hosting.Usage
import java.util.Locale
import androidx.compose.runtime.State

@Composable
internal fun UsageGroup(usage: Usage, state: Stack.State, enabled: Boolean) {
    val bandwidthMbps = state.bandwidthMbps
    // Remembered so it survives recomposition; the bandwidth cell sets it, and both dialog
    // callbacks clear it.
    var showDialog by remember { mutableStateOf(false) }

    // Banner listing the quotas that have been reached
    if (state.quotaReached.isNotEmpty()) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(radius))
                .background(ios.redBg)
                .border(1.dp, ios.redDot.copy(alpha = 0.3f), RoundedCornerShape(radius))
                .padding(horizontal = 14.dp, vertical = 12.dp),
        ) {
            // Names are sorted before joining, so the banner text keeps a stable order whatever
            // order they arrive in.
            Text(
                stringResource(R.string.quota_reached_banner, state.quotaReached.sorted().joinToString(", ")),
                color = ios.red,
                fontSize = 14.sp,
            )
        }
    }

    Group(stringResource(R.string.usage), stringResource(R.string.usage_footer)) {
        // The text rounds to whole percent in the default locale while the bar gets the raw
        // fraction, so 42.6 shows "43 %" with a bar of 0.426; a null cpu shows the measuring text
        // with an empty bar.
        Meter(
            stringResource(R.string.usage_cpu),
            usage.cpu?.let { String.format(Locale.getDefault(), "%.0f %%", it) }
                ?: stringResource(R.string.usage_measuring),
            (usage.cpu ?: 0f) / 100f,
        )
        // Server RAM is measured against the phone's total RAM, so 512 MiB of 4 GiB fills 0.125 of
        // the bar.
        Meter(
            stringResource(R.string.usage_server_ram),
            stringResource(R.string.x_of_y_text, bytes(usage.serverRam), bytes(usage.phoneRamTotal)),
            usage.serverRam.toFloat() / usage.phoneRamTotal,
        )
        Meter(
            stringResource(R.string.usage_phone_ram),
            stringResource(R.string.x_of_y_text, bytes(usage.phoneRamUsed), bytes(usage.phoneRamTotal)),
            usage.phoneRamUsed.toFloat() / usage.phoneRamTotal,
        )
        // Copied into locals so the null checks below smart-cast them.
        val rx = usage.rxPerSecond
        val tx = usage.txPerSecond
        // The bar uses the busier direction in bytes per second, times 8 and divided by 1e6 for
        // Mbit/s. For example, 2,500,000 B/s is 20 Mbit/s, which gives 0.4 against a 50 Mbit/s
        // limit and 0.2 with no limit.
        Meter(
            stringResource(R.string.usage_network),
            if (rx != null && tx != null) {
                "\u2193 " + mbps(rx) + "  \u2191 " + mbps(tx)
            } else {
                stringResource(R.string.usage_measuring)
            },
            // Scaled against the bandwidth limit, or 100 Mbit/s when there is none
            maxOf(rx ?: 0L, tx ?: 0L) * 8 / 1e6f / (if (bandwidthMbps > 0) bandwidthMbps else 100),
        )
        Cell(
            stringResource(R.string.quota_month),
            value = bytes(state.traffic.internetMonth.total),
        )
        // Clicking only opens the dialog; nothing changes until Save.
        Cell(
            stringResource(R.string.bandwidth_limit),
            value = if (bandwidthMbps > 0) "$bandwidthMbps Mbit/s" else stringResource(R.string.bandwidth_none),
            chevron = true,
            destructive = false,
            enabled = enabled,
            onClick = { showDialog = true },
        )
    }

    if (showDialog) {
        // Remembered inside the if, so it resets each time the dialog opens: to the current limit,
        // or "50" when there is none.
        var input by remember { mutableStateOf(if (bandwidthMbps > 0) bandwidthMbps.toString() else "50") }
        IosDialog(
            stringResource(R.string.bandwidth_limit),
            stringResource(R.string.save),
            {
                // Empty or non-numeric text becomes 0, the value the cell above shows as no limit.
                Stack.setBandwidthLimit(input.toIntOrNull() ?: 0)
                showDialog = false
            },
            { showDialog = false },
        ) {
            // The Number keyboard type only picks the soft keyboard; any text can still arrive,
            // hence toIntOrNull on save.
            OutlinedTextField(
                value = input,
                onValueChange = { input = it },
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            )
        }
    }
}
