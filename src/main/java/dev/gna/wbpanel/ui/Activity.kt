
/*
 * Renders a status panel from one Stack.State snapshot as up to two independent rows: a progress
 * row while busy is set and an error banner while error is set. Neither row is wrapped in its own
 * container, so the caller's layout arranges them. The close action calls Stack.clearError
 * directly rather than going through a callback parameter.
 */
package dev.gna.wbpanel.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.gna.wbpanel.R
import dev.gna.wbpanel.hosting.Stack
import androidx.compose.runtime.State

// Shows the busy indicator with the latest log line and the error banner
// with a close action, built from the given state.
@Composable
fun Activity(state: Stack.State) {
    // The row exists only while busy is non-null, and that busy text serves as its headline.
    state.busy?.let {
        Row(
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(radius))
                .background(ios.blueBg)
                .border(1.dp, ios.blue.copy(alpha = 0.25f), RoundedCornerShape(radius))
                .padding(horizontal = 14.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            CircularProgressIndicator(Modifier.size(18.dp), color = ios.blue, strokeWidth = 2.dp)
            Spacer(Modifier.width(12.dp))
            Column {
                Text(it, color = ios.blue, fontSize = 14.sp, fontWeight = FontWeight.Medium)
                // Only the newest log entry is shown, cut to one line with an ellipsis; an empty
                // log leaves just the headline.
                state.log.lastOrNull()?.let { line ->
                    Text(
                        line,
                        color = ios.secondary,
                        fontSize = 12.sp,
                        fontFamily = mono,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
            }
        }
    }
    // This check is independent of busy, so both rows can show at once, with the progress row
    // first.
    state.error?.let {
        Row(
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(radius))
                .background(ios.redBg)
                .border(1.dp, ios.redDot.copy(alpha = 0.3f), RoundedCornerShape(radius))
                .padding(start = 16.dp, top = 6.dp, end = 4.dp, bottom = 6.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f) gives the message all width left over, which keeps the close label at the
            // end even for long errors.
            Text(it, color = ios.red, fontSize = 14.sp, modifier = Modifier.weight(1f).padding(vertical = 6.dp))
            // The banner remains as long as the passed state still carries a non-null error.
            Text(stringResource(R.string.close), color = ios.red, fontSize = 14.sp, fontWeight = FontWeight.Medium,
                modifier = Modifier.clickable(onClick = Stack::clearError).padding(horizontal = 12.dp, vertical = 10.dp))
        }
    }
}
