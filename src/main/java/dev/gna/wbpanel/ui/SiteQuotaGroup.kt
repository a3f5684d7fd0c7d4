/*
 * Shows a site's monthly traffic quota as a usage meter and a limit cell, with an edit dialog, and
 * formats byte counts and device free-space and memory figures. Usage comes from the stack state's
 * per-site monthly internet totals, and the limit comes from site.quotaGb, where zero means no
 * limit. The dialog stays open while the local flag is set. Saving or removing calls
 * Stack.setSiteQuota and clears the flag, and a quota of 0 clears the limit.
 */
package dev.gna.wbpanel.ui

import android.app.ActivityManager
import android.content.Context
import android.os.Environment
import android.os.StatFs
import androidx.compose.foundation.clickable
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.sp
import dev.gna.wbpanel.R
import dev.gna.wbpanel.hosting.Site
import dev.gna.wbpanel.hosting.Stack
import java.util.Locale
import androidx.compose.runtime.State
import kotlin.Pair

// Monthly traffic quota of a site: usage meter, limit cell and a dialog to edit or remove the limit.
@Composable
internal fun SiteQuotaGroup(site: Site, state: Stack.State, enabled: Boolean) {
    var on by remember { mutableStateOf(false) }
    // A site missing from the monthly map counts as 0 bytes used.
    val used = state.traffic.internetMonthBySite[site.name]?.total ?: 0L
    val q = site.quotaGb
    Group(stringResource(R.string.quota_title),
          if (site.name in state.quotaReached) stringResource(R.string.quota_site_reached, q)
          else stringResource(R.string.quota_site_footer)) {
        Meter(stringResource(R.string.quota_month),
            if (q > 0) stringResource(R.string.x_of_y_text, bytes(used), "$q GB") else bytes(used),
            if (q > 0) used / (q * 1_073_741_824f) else 0f)
        Cell(stringResource(R.string.quota_limit), value = if (q > 0) "$q GB" else stringResource(R.string.bandwidth_none), chevron = true, destructive = false, enabled = enabled) { on = true }
    }
    if (on) {
        // The draft starts at the current limit, or 100 when there is none. It is remembered only
        // while the dialog is composed, so reopening resets it.
        var gb by remember { mutableStateOf(if (q > 0) "$q" else "100") }
        IosDialog(title = stringResource(R.string.quota_limit),
            confirm = stringResource(R.string.save),
            onConfirm = { Stack.setSiteQuota(site.name, gb.toIntOrNull() ?: 0); on = false },
            onDismiss = { on = false }) {
            // Only digits are kept, at most six, so toIntOrNull always parses a non-empty draft.
            Field(gb, { v -> gb = v.filter(Char::isDigit).take(6) }, "100", true, suffix = stringResource(R.string.quota_unit))
            Text(stringResource(R.string.quota_hint), color = ios.secondary, fontSize = 13.sp, lineHeight = 18.sp)
            if (q > 0) {
                Text(stringResource(R.string.quota_remove), color = ios.red, fontSize = 15.sp,
                    modifier = Modifier.clickable { Stack.setSiteQuota(site.name, 0); on = false })
            }
        }
    }
}

/**
 * Picks the largest binary unit reached. For example, 1_572_864 bytes is 1.5 MB and prints as "2
 * MB", while 0 prints as "0 KB".
 */
internal fun bytes(b: Long): String = when {
    b >= 1_073_741_824 -> "%.1f GB".format(Locale.getDefault(), b / 1_073_741_824.0)
    b >= 1_048_576 -> "%.0f MB".format(Locale.getDefault(), b / 1_048_576.0)
    else -> "%.0f KB".format(Locale.getDefault(), b / 1024.0)
}

private fun deviceStatsGb(b: Long): String = "%.1f GB".format(Locale.getDefault(), b / 1_073_741_824.0)

/**
 * The first value is free space on the data partition and the second is available RAM, each shown
 * in GB inside the x_free string.
 */
internal fun deviceStats(ctx: Context): Pair<String, String> {
    val fs = StatFs(Environment.getDataDirectory().path)
    val mem = ActivityManager.MemoryInfo()
    (ctx.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).getMemoryInfo(mem)
    return ctx.getString(R.string.x_free, deviceStatsGb(fs.availableBytes)) to
        ctx.getString(R.string.x_free, deviceStatsGb(mem.availMem))
}
