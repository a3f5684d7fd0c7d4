/*
 * Renders the log page from a Stack.State: a full-size column with a navigation bar that calls
 * onBack, then a page holding the activity view and a group with the whole log as one text block,
 * or the log_empty string when there are no entries.
 */
package dev.gna.wbpanel.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.gna.wbpanel.R
import dev.gna.wbpanel.hosting.Stack
import androidx.compose.runtime.State

// ── Log ────────────────────────────────────────────────────────────

// Navigation bar above a page with the activity line and the log entries, one per line.
@Composable
internal fun LogScreen(state: Stack.State, onBack: () -> Unit) {
    Column(Modifier.fillMaxSize()) {
        NavBar(stringResource(R.string.log), stringResource(R.string.home), onBack)
        Page {
            Activity(state)
            Group {
                // Entries are joined with newline separators, so ["a", "b"] becomes "a\nb"; the
                // monospace font keeps columns within entries aligned.
                Text(
                    text = if (state.log.isEmpty()) stringResource(R.string.log_empty)
                           else state.log.joinToString("\n"),
                    color = ios.label, fontSize = 12.sp, fontFamily = mono, lineHeight = 17.sp,
                    modifier = Modifier.padding(16.dp),
                )
            }
        }
    }
}
