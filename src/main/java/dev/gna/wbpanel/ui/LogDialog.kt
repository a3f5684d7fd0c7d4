/*
 * Polls a log through AppLogLoader on the IO dispatcher every two seconds and shows its last 200
 * lines as monospace text in a dialog, tied to this composition.
 */
package dev.gna.wbpanel.ui

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.sp
import dev.gna.wbpanel.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

// Dialog with a horizontally scrolling view of the log, refreshed every two seconds.
@Composable
internal fun LogDialog(name: String, onDismissRequest: () -> Unit) {
    // Starts empty, so the placeholder text shows until the first load completes.
    var logText by remember { mutableStateOf("") }
    // Keyed on name: a new name cancels this loop and starts one for the new log, and leaving the
    // composition cancels the otherwise endless loop.
    LaunchedEffect(name) {
        var loaded = withContext(Dispatchers.IO) { AppLogLoader(name).load() }
        while (true) {
            // Keep only the last 200 lines
            logText = loaded.lines().takeLast(200).joinToString("\n")
            delay(2000)
            loaded = withContext(Dispatchers.IO) { AppLogLoader(name).load() }
        }
    }
    IosDialog(
        title = stringResource(R.string.app_log),
        confirmText = stringResource(R.string.close),
        onConfirm = onDismissRequest,
        onDismiss = onDismissRequest,
    ) {
        // Horizontal scrolling gives the text unbounded width, so long log lines stay unwrapped.
        Box(Modifier.horizontalScroll(rememberScrollState())) {
            // A log holding only whitespace also shows the placeholder.
            Text(
                text = logText.ifBlank { stringResource(R.string.app_log_empty) },
                color = ios.label,
                fontSize = 11.sp,
                fontFamily = mono,
                lineHeight = 15.sp,
            )
        }
    }
}
