/*
 * Builds a traffic screen from a Stack.State snapshot: a nav bar, an activity block, a total group
 * with a daily chart and period rows, then one group per site. Per-site traffic is looked up by
 * site name, so a site missing from the traffic maps shows default periods and no chart. Also
 * provides the admin-local security toggle, the traffic colour pair, an axis-ceiling rounder and a
 * day-label formatter.
 */
package dev.gna.wbpanel.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.gna.wbpanel.R
import dev.gna.wbpanel.hosting.Site
import dev.gna.wbpanel.hosting.Stack
import dev.gna.wbpanel.hosting.TrafficPeriods
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale
import androidx.compose.runtime.State

@Composable
fun TrafficScreen(state: Stack.State, back: () -> Unit) {
    Column(Modifier.fillMaxSize()) {
        NavBar(stringResource(R.string.traffic), stringResource(R.string.home), back)
        Page {
            Activity(state)
            Group(
                stringResource(R.string.traffic_total),
                stringResource(R.string.traffic_total_footer)
            ) {
                TrafficChart(state.traffic.totalDaily)
                TrafficRows(state.traffic.total)
            }
            state.sites.forEach { site ->
                Group(site.name) {
                    // The chart is drawn only when daily data exists under this site's name.
                    state.traffic.sitesDaily[site.name]?.let { TrafficChart(it) }
                    SiteTrafficRows(state.traffic.sites[site.name] ?: TrafficPeriods())
                }
            }
            // The footer appears only when at least one site group was drawn above.
            if (state.sites.isNotEmpty()) {
                Text(
                    stringResource(R.string.traffic_sites_footer),
                    Modifier.padding(horizontal = 16.dp),
                    color = ios.secondary,
                    fontSize = 13.sp,
                    lineHeight = 17.sp
                )
            }
        }
    }
}

@Composable
fun AdminLocalGroup(site: Site, enabled: Boolean) {
    Group(
        stringResource(R.string.security),
        stringResource(R.string.admin_local_footer)
    ) {
        Cell(stringResource(R.string.admin_local)) {
            // remember(site) keeps the same callback until the site object changes; toggling
            // writes through Stack.setAdminLocal by site name.
            IosSwitch(site.adminLocal, remember(site) { { on: Boolean -> Stack.setAdminLocal(site.name, on) } }, stringResource(R.string.admin_local), enabled)
        }
    }
}

// Colours for the two traffic values: blue and the label colour.
@Composable
internal fun trafficColors(): Pair<Color, Color> = ios.blue to ios.label

// Rounds UP to 1·2·5·10 × 10ⁿ, counted in KB when traffic is under a megabyte
// and in MB otherwise.
internal fun niceMax(value: Long): Long {
    // 1 shl 20 is 1,048,576 bytes.
    val unit = if (value < 1L shl 20) 1024.0 else (1L shl 20).toDouble()
    // Clamping to 1 makes zero or tiny values round to one unit.
    val target = (value / unit).coerceAtLeast(1.0)
    var tick = 1.0
    while (10 * tick <= target) tick = 10 * tick
    // Example: 3,000,000 bytes is about 2.86 MB, tick stays 1, and the first candidate ≥ 2.86 is
    // 5, giving 5,242,880 bytes.
    return listOf(1.0, 2.0, 5.0, 10.0).map { it * tick }.first { it >= target }
        .times(unit).toLong()
}

// Short day label: "d MMM"; falls back to the input when it doesn't parse.
internal fun shortDay(iso: String): String = runCatching {
    // The month name follows the device's default locale.
    LocalDate.parse(iso).format(DateTimeFormatter.ofPattern("d MMM", Locale.getDefault()))
}.getOrDefault(iso)
