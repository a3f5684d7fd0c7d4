/*
 * Renders a traffic chart: drawTrafficBars paints a labelled grid and per-entry rx/tx stacked bars
 * onto a DrawScope, and LegendItem shows a coloured swatch with a caption. The grid labels and bar
 * heights share one scale set by maxBytes, so a value equal to maxBytes reaches the top grid line.
 */
package dev.gna.wbpanel.ui

import android.graphics.Paint
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.gna.wbpanel.hosting.Bytes
import androidx.compose.foundation.layout.height

// Draws the grid with size labels, the highlighted column and a stacked rx/tx bar per entry.
internal fun DrawScope.drawTrafficBars(
    labels: List<Pair<String, Bytes>>, maxBytes: Long, selected: State<Int>,
    gridColor: Color, highlightColor: Color, rxColor: Color, txColor: Color, labelPaint: Paint,
) {
    // The left 48dp strip is kept for the axis labels; the plot spans from 8dp below the top to
    // 2dp above the bottom.
    val axis = 48.dp.toPx(); val bottom = size.height - 2.dp.toPx(); val top = 8.dp.toPx(); val h = bottom - top
    // Five grid lines sit at 0, 1/4, 2/4, 3/4 and 4/4 of the plot height, each labelled with that
    // fraction of maxBytes; with maxBytes 400 the labels come from 0, 100, 200, 300 and 400.
    for (n in 0..4) { val y = bottom - h * (n / 4f); drawLine(gridColor, Offset(axis, y), Offset(size.width, y), 1f); drawContext.canvas.nativeCanvas.drawText(dataSize((maxBytes * (n / 4f)).toLong()), 0f, y + 4.dp.toPx(), labelPaint) }
    // Each entry gets an equal column, and its bar is 62% of that width but never under 2px; a
    // 300px plot with 10 entries gives 30px cells and 18.6px bars.
    val cell = (size.width - axis) / labels.size; val barW = (cell * 0.62f).coerceAtLeast(2f); val cap = CornerRadius(2.dp.toPx()); val stack = 2.dp.toPx()
    labels.forEachIndexed { index, (_, value) ->
        val left = axis + index * cell + (cell - barW) / 2f
        // The highlight is drawn before the bars so they paint over it.
        if (index == selected.value) drawRect(highlightColor, Offset(axis + index * cell, top), Size(cell, h))
        // Heights scale linearly: with rx 200, maxBytes 400 and a 100px plot, the rx bar is 50px.
        val rxH = h * value.rx / maxBytes; val txH = h * value.tx / maxBytes
        if (rxH > 0f) drawRoundRect(rxColor, Offset(left, bottom - rxH), Size(barW, rxH), cap)
        // tx stacks on top of rx, with a 2dp gap only when an rx bar was drawn.
        if (txH > 0f) drawRoundRect(txColor, Offset(left, bottom - rxH - (if (rxH > 0f) stack else 0f) - txH), Size(barW, txH), cap)
    }
}

@Composable internal fun LegendItem(color: Color, label: String) =
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        // The 10dp swatch uses the given colour and sits 6dp from its label.
        Box(Modifier.size(10.dp).background(color, RoundedCornerShape(2.dp))); Text(label, fontSize = 13.sp, color = ios.secondary) }
