/*
 * Builds Compose UI for a bandwidth panel: the content of a dialog for entering a bandwidth limit,
 * a formatter that turns bytes per second into an Mbit/s label, and a Meter row that shows a
 * title, a value and a progress bar. The dialog content edits state that its caller owns. Only its
 * remove action calls Stack directly. Meter clamps its fraction and animates the bar's width
 * toward it.
 */
package dev.gna.wbpanel.ui

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import dev.gna.wbpanel.R
import dev.gna.wbpanel.hosting.Stack
import java.util.Locale
import androidx.compose.foundation.layout.width
import androidx.compose.ui.graphics.Color

// Bandwidth limit dialog content: digits-only input (max 5), a hint, and a
// remove action that clears the limit when one is set.
@Composable
private fun ColumnScope.usageGroupDialogContent(
    bandwidth: Int,
    limitState: MutableState<String>,
    enabledState: MutableState<Boolean>
) {
    // The input filter keeps digits first and only then takes five characters, so "12a345678"
    // becomes "12345".
    Field(
        value = limitState.value,
        onValue = { limitState.value = it.filter { c -> c.isDigit() }.take(5) },
        placeholder = "50",
        mono = true,
        suffix = "Mbit/s"
    )
    Text(
        text = stringResource(R.string.bandwidth_hint),
        color = ios.secondary,
        fontSize = 13.sp,
        lineHeight = 17.sp
    )
    // The remove action appears only for a positive bandwidth, so a value of zero counts as having
    // no limit.
    if (bandwidth > 0) {
        Text(
            text = stringResource(R.string.bandwidth_remove),
            modifier = Modifier.clickable {
                // This clears the limit through Stack before turning off enabledState. It leaves
                // limitState as it was.
                Stack.setBandwidthLimit(0)
                enabledState.value = false
            },
            color = ios.red,
            fontSize = 15.sp,
            fontWeight = FontWeight.Medium
        )
    }
}

/**
 * Converts bytes to bits (×8) and then divides by one million, so 1_250_000 gives "10.0 Mbit/s".
 * The decimal separator follows the default locale.
 */
internal fun mbps(bytesPerSecond: Long): String =
    String.format(Locale.getDefault(), "%.1f Mbit/s", bytesPerSecond * 8 / 1_000_000.0)

@Composable
internal fun Meter(title: String, value: String, fraction: Float, showSeparator: Boolean = true) {
    // Clamping keeps the bar inside its track: 1.3 becomes 1.0 and -0.2 becomes 0.
    val clamped = fraction.coerceIn(0f, 1f)
    // Colour is picked from the clamped target, not the animated value, so it switches at once
    // while the width animates. For example, 0.9 gives redDot, 0.7 gives amberDot and 0.5 gives
    // label.
    val barColor = when {
        clamped >= 0.85f -> ios.redDot
        clamped >= 0.6f -> ios.amberDot
        else -> ios.label
    }
    // On each change of the target, the width animates over 400 ms from where it currently stands.
    val animated by animateFloatAsState(
        targetValue = clamped,
        animationSpec = tween(400),
        label = "medidor"
    )
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Column(
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(title, color = ios.secondary, fontSize = 13.sp)
            // Tabular figures ("tnum") give digits equal widths, so a changing number does not
            // shift sideways.
            Text(
                text = value,
                modifier = Modifier.padding(top = 4.dp),
                color = ios.label,
                fontSize = 24.sp,
                fontWeight = FontWeight.SemiBold,
                letterSpacing = (-0.03).em,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = TextStyle(fontFeatureSettings = "tnum")
            )
            Box(
                modifier = Modifier
                    .padding(top = 12.dp)
                    .fillMaxWidth()
                    .height(4.dp)
                    .clip(CircleShape)
                    .background(ios.bg3)
            ) {
                // The inner bar fills the animated share of the 4 dp track that the outer Box
                // draws.
                Box(
                    modifier = Modifier
                        .fillMaxWidth(animated)
                        .height(4.dp)
                        .clip(CircleShape)
                        .background(barColor)
                )
            }
        }
        // Callers can pass false to drop the bottom separator, for example on a last row.
        if (showSeparator) {
            Box(Modifier.fillMaxWidth().height(1.dp).background(ios.separator))
        }
    }
}
