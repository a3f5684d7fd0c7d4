/*
 * Draws a per-day traffic bar chart with a day you pick by tapping. A header row shows the picked
 * day's received and sent sizes. A Canvas draws the bars through drawTrafficBars, scaled to a
 * rounded axis top, and rows below label the x axis and the two colours. The picked index lives in
 * one mutable state that the tap handler, the header and the bar drawing all share, so a tap
 * updates both the header and the bars. An empty list draws nothing.
 */
package dev.gna.wbpanel.ui

import android.graphics.Paint
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.res.ResourcesCompat
import dev.gna.wbpanel.R
import dev.gna.wbpanel.hosting.Bytes
import androidx.compose.foundation.layout.size

// ── Traffic chart ───────────────────────────────────────────────

@Composable
fun TrafficChart(daily: List<Pair<String, Bytes>>) {
    // Returning early keeps maxOf, lastIndex and first() below from failing on an empty list.
    if (daily.isEmpty()) return

    val (rxColor, txColor) = trafficColors()
    val separatorColor = ios.separator
    val labelColor = ios.gray
    val selectedColumn = ios.fill

    // Index of the highlighted day; the newest one by default.
    val selectedState = remember(daily.size) { mutableStateOf(daily.lastIndex) }
    // The state object itself goes to drawTrafficBars, while this delegate gives the code here
    // plain reads and writes. Keying remember on daily.size resets the pick to the newest day
    // whenever the number of days changes.
    var selected by selectedState

    val maxTotal = daily.maxOf { it.second.total }
    // The axis top is niceMax applied to the largest daily total.
    val axisMax = niceMax(maxTotal)

    val density = LocalDensity.current
    val context = LocalContext.current
    val axisFont = remember { ResourcesCompat.getFont(context, R.font.geist_400) }
    // Keyed on labelColor, so the paint is rebuilt when the colour changes; 11.sp is turned into
    // pixels with the current density.
    val axisPaint = remember(labelColor) {
        Paint().apply {
            isAntiAlias = true
            color = labelColor.toArgb()
            textSize = with(density) { 11.sp.toPx() }
            typeface = axisFont
        }
    }

    Column(
        modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // coerceIn keeps the stored index within the list bounds before indexing.
        val (day, bytes) = daily[selected.coerceIn(daily.indices)]
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                shortDay(day),
                color = ios.label,
                fontSize = 14.sp,
                fontWeight = FontWeight.Medium,
                modifier = Modifier.weight(1f),
            )
            Text(
                "↓ ${dataSize(bytes.rx)}   ↑ ${dataSize(bytes.tx)}",
                color = ios.secondary,
                fontSize = 13.sp,
                fontFamily = mono,
                style = TextStyle(fontFeatureSettings = "tnum"),
            )
        }

        Canvas(
            modifier = Modifier
                .fillMaxWidth()
                .height(150.dp)
                .pointerInput(daily.size) {
                    detectTapGestures { offset ->
                        val padStart = 48.dp.toPx()
                        val slot = (size.width - padStart) / daily.size
                        val index = ((offset.x - padStart) / slot).toInt()
                        selected = index.coerceIn(0, daily.lastIndex)
                    }
                },
        ) {
            drawTrafficBars(
                daily, axisMax, selectedState,
                separatorColor, selectedColumn, rxColor, txColor, axisPaint,
            )
        }

        // x axis: the first day on the left, "today" under the last column
        Row(verticalAlignment = Alignment.Top) {
            // The 48 dp start padding lines this label up with the first bar, past the same gutter
            // the tap mapping skips.
            Text(
                shortDay(daily.first().first),
                color = ios.gray,
                fontSize = 11.sp,
                modifier = Modifier
                    .weight(1f)
                    .padding(start = 48.dp),
            )
            Text(stringResource(R.string.traffic_today), color = ios.gray, fontSize = 11.sp)
        }

        Row(
            horizontalArrangement = Arrangement.spacedBy(16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // rx is paired with "received" and tx with "sent", matching the ↓ and ↑ values in the
            // header.
            LegendItem(rxColor, stringResource(R.string.traffic_received))
            LegendItem(txColor, stringResource(R.string.traffic_sent))
        }
    }
}
