/*
 * Reads a file off the main thread and puts its name and text into editor state, or sets a
 * localized problem message.
 */
package dev.gna.wbpanel.ui

import androidx.compose.runtime.MutableState

import dev.gna.wbpanel.R
import dev.gna.wbpanel.hosting.SiteFiles
import dev.gna.wbpanel.tr

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun loadFileForEdit(
    entry: SiteFiles.Entry,
    files: SiteFiles,
    path: MutableState<String>,
    editing: MutableState<Pair<String, String>?>,
    problem: MutableState<String?>,
) {
    val text =
        withContext(Dispatchers.IO) {
            // Any exception becomes null here, so a failed read sets problem and leaves editing
            // unchanged.
            runCatching { files.readText(path.value, entry.name) }.getOrNull()
        }
    if (text != null) editing.value = entry.name to text else problem.value = tr(R.string.file_not_editable, entry.name)
}
