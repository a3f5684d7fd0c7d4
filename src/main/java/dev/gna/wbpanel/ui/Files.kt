/*
 * Lets the user browse one site's folder and manage its files through a single Compose screen
 * whose state lives in remembered values. Every change runs through act, which clears the old
 * messages, shows an optional progress label, runs the SiteFiles call on the IO dispatcher, shows
 * a returned string as a notice or an exception's message as an error, and then lists the folder
 * again. The current path drives listing through LaunchedEffect, and dialogs open as other state
 * is set: adding opens the add sheet, options the entry sheet, naming the name dialog and confirm
 * the delete dialog. A download is split in two steps, since the system save picker returns only a
 * Uri: the entry is held in pendingDownload until the picker's result arrives. While a file is
 * open, the editor replaces the whole screen.
 */
package dev.gna.wbpanel.ui

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import android.text.format.DateFormat
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.gna.wbpanel.R
import dev.gna.wbpanel.tr
import dev.gna.wbpanel.hosting.Site
import dev.gna.wbpanel.hosting.SiteFiles
import dev.gna.wbpanel.hosting.Stack
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Formats a size in binary units with one decimal: 512 gives "512 B", 1536 gives 1536 / 1024.0 =
 * "1.5 KB", and 3145728 gives "3.0 MB"; a negative count falls into the first branch.
 */
private fun size(bytes: Long) = when {
    bytes < 1024 -> "$bytes B"
    bytes < 1024 * 1024 -> String.format(Locale.getDefault(), "%.1f KB", bytes / 1024.0)
    else -> String.format(Locale.getDefault(), "%.1f MB", bytes / (1024.0 * 1024.0))
}

/** What the name dialog is for: a new folder, a new file, or renaming an existing entry. */
private sealed interface Naming {
    /**
     * Folder and File carry no data, so the title's when can match them by equality.
     */
    data object Folder : Naming
    data object File : Naming
    /**
     * The current name fills the dialog at first and is the source name passed to rename.
     */
    data class Rename(val name: String) : Naming
}

/** The name a picked document had, with slashes replaced, or a fallback when it has none. */
private fun displayName(ctx: Context, uri: Uri): String {
    // Only DISPLAY_NAME is asked for, so column 0 is that name; use closes the cursor, and the
    // return inside let leaves displayName itself.
    ctx.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use {
        // Replacing '/' keeps a picked name from adding folders to the path it is imported under.
        if (it.moveToFirst()) it.getString(0)?.let { name -> return name.replace('/', '_') }
    }
    // Reached when the query gives no cursor, no row or a null name; a Uri with no last segment
    // gets the localized fallback.
    return uri.lastPathSegment?.substringAfterLast('/') ?: ctx.getString(R.string.file_fallback_name)
}

/** Browses a site's folder: lists, adds, renames, deletes, downloads and edits its files. */
@Composable
fun FilesScreen(site: Site, back: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Rebuilt only when the site's name or internal flag changes, so recompositions reuse one
    // SiteFiles.
    val files = remember(site.name, site.internal) { SiteFiles(Stack.siteFolder(site)) }
    // The skeleton asks for day, month, year, hour and minute in the locale's own order; the
    // formatter is built once and reused for every row.
    val dated = remember { SimpleDateFormat(DateFormat.getBestDateTimePattern(Locale.getDefault(), "ddMMyyyyHHmm"), Locale.getDefault()) }

    // The root is the empty string and subfolders are joined with '/' with no leading slash; the
    // State object itself is kept so loadFileForEdit can read the path.
    val pathState = remember { mutableStateOf("") }
    var path by pathState
    var entries by remember { mutableStateOf(emptyList<SiteFiles.Entry>()) }
    // A non-null label shows the progress row; an act call without a label runs with no progress
    // row.
    var busy by remember { mutableStateOf<String?>(null) }
    // Kept as a State object, like editingState, so loadFileForEdit can set it from outside this
    // scope.
    val errorState = remember { mutableStateOf<String?>(null) }
    var error by errorState
    var adding by remember { mutableStateOf(false) }
    var options by remember { mutableStateOf<SiteFiles.Entry?>(null) }
    var naming by remember { mutableStateOf<Naming?>(null) }
    var confirm by remember { mutableStateOf<SiteFiles.Entry?>(null) }
    /** The file opened in the editor, by name and its content when it was opened. */
    val editingState = remember { mutableStateOf<Pair<String, String>?>(null) }
    var editing by editingState
    /** A message about the last finished operation. */
    var saved by remember { mutableStateOf<String?>(null) }
    /** The entry to write into the document the save picker creates. */
    var pendingDownload by remember { mutableStateOf<SiteFiles.Entry?>(null) }

    /** Lists the current folder on the IO dispatcher; a failure shows as an empty folder. */
    suspend fun reload() {
        // Reads path when it runs, so it lists whichever folder is current at that moment.
        entries = withContext(Dispatchers.IO) { runCatching { files.list(path) }.getOrDefault(emptyList()) }
    }

    /**
     * Runs an operation off the main thread, then lists the folder again. A string the operation
     * returns is shown as a notice, an exception as an error.
     */
    fun act(label: String? = null, operation: (SiteFiles) -> Any?) {
        // Launched in the screen's scope, so a running operation is cancelled if the screen leaves
        // composition.
        scope.launch {
            error = null
            saved = null
            busy = label
            // Each start clears both the previous error and the previous notice, so at most one
            // outcome is on screen.
            try {
                // Only a String result becomes a notice; Unit or any other value shows nothing.
                val result = withContext(Dispatchers.IO) { runFileAction(files, operation) }
                (result as? String)?.let { saved = it }
            } catch (e: Exception) {
                // Only Exception is caught; a missing message falls back to the generic text.
                error = e.message ?: tr(R.string.op_failed)
            }
            // The busy label is cleared and the folder listed again on success and on failure
            // alike.
            busy = null
            reload()
        }
    }

    /** Writes the pending entry into the picked document: a file as is, a folder as one .zip. */
    fun save(uri: Uri?, zip: Boolean) {
        // Taken and cleared first, so a cancelled picker (null uri) also drops the pending entry.
        val entry = pendingDownload
        pendingDownload = null
        if (uri != null && entry != null) {
            act(tr(R.string.downloading, entry.name)) { source ->
                val stream = context.contentResolver.openOutputStream(uri)
                    ?: throw IllegalStateException(tr(R.string.file_write_failed))
                // The same path and name are passed for a file or a folder; only zip chooses the
                // SiteFiles method.
                if (zip) source.exportZip(path, entry.name, stream) else source.export(path, entry.name, stream)
                // Returning this string makes act show it as the notice.
                tr(R.string.saved_to_phone, entry.name)
            }
        }
    }

    // Lists on first composition and again each time path changes, including going up or into a
    // folder.
    LaunchedEffect(path) { reload() }

    // A cancelled picker gives an empty list, which starts nothing.
    val uploads = rememberLauncherForActivityResult(ActivityResultContracts.GetMultipleContents()) { uris ->
        if (uris.isEmpty()) return@rememberLauncherForActivityResult
        // All picked files go through one act call: the first failure stops the rest, and the
        // folder is listed once at the end.
        act {
            for (uri in uris) {
                val stream = context.contentResolver.openInputStream(uri)
                    ?: throw IllegalStateException(tr(R.string.file_read_failed))
                // Each file is imported under its display name into the folder that is current
                // when it runs.
                it.import_(path, displayName(context, uri), stream)
            }
        }
    }
    val saveFile = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("*/*")) { uri ->
        save(uri, false)
    }
    val saveZip = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/zip")) { uri ->
        save(uri, true)
    }

    /** Goes up one folder. */
    fun up() {
        // With no slash the default is returned: "img/icons" becomes "img", and "img" becomes the
        // root "".
        path = path.substringBeforeLast('/', "")
    }

    // System back goes up a folder while below the root and no file is open.
    BackHandler(enabled = path.isNotEmpty() && editing == null) { up() }

    // An open file takes the whole screen.
    editing?.let { (name, content) ->
        Editor(
            name = name,
            initial = content,
            save = { text ->
                act { it.writeText(path, name, text) }
                editing = null
            },
            discard = { editing = null },
        )
        // Leaves composition early, so the list, sheets and dialogs are not shown while a file is
        // open.
        return
    }

    Column(Modifier.fillMaxSize()) {
        // At the root the bar shows the screen title with the site name (at most 12 characters) as
        // the back label, and back leaves the screen; below the root it shows the folder's last
        // segment and back goes up.
        NavBar(
            if (path.isEmpty()) stringResource(R.string.files) else path.substringAfterLast('/'),
            if (path.isEmpty()) site.name.take(12) else stringResource(R.string.back),
            onBack = { if (path.isEmpty()) back() else up() },
            trailing = { NavAction(Glyph.PLUS, stringResource(R.string.add)) { adding = true } },
        )

        // The path line, then the progress, error and notice rows when set, then the listing.
        Page {
            Text(
                "/$path",
                Modifier.padding(start = 2.dp),
                color = ios.secondary,
                fontSize = 13.sp,
                fontFamily = mono,
            )
            // Shown for as long as act holds a label.
            busy?.let { label ->
                Group {
                    Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                        CircularProgressIndicator(Modifier.size(20.dp), color = ios.blue, strokeWidth = 2.5.dp)
                        Spacer(Modifier.width(14.dp))
                        Text(label, color = ios.label, fontSize = 15.sp)
                    }
                }
            }
            // Red title; tapping the row clears the error.
            error?.let { message ->
                Group {
                    Cell(
                        message,
                        value = stringResource(R.string.close),
                        valueColor = ios.blue,
                        titleColor = ios.red,
                        divider = false,
                        onClick = { error = null },
                    )
                }
            }
            // Tapping clears the notice.
            saved?.let { message ->
                Group {
                    Cell(
                        message,
                        value = stringResource(R.string.close),
                        valueColor = ios.blue,
                        divider = false,
                        onClick = { saved = null },
                    )
                }
            }
            // A listing that failed also lands here, since reload turns a failure into an empty
            // list.
            if (entries.isEmpty()) {
                Group(footer = stringResource(R.string.folder_empty_footer), content = FilesSlots.folderEmptyCell)
            } else {
                Group(footer = stringResource(R.string.files_footer)) {
                    // Folders show a plain label; files show size and modified time, which is
                    // treated as epoch milliseconds.
                    entries.forEachIndexed { index, entry ->
                        val subtitle = if (entry.dir) {
                            stringResource(R.string.folder)
                        } else {
                            "${size(entry.size)} · ${dated.format(Date(entry.modified))}"
                        }
                        // Every row but the last draws a divider.
                        Cell(
                            entry.name,
                            subtitle = subtitle,
                            divider = index < entries.lastIndex,
                            onClick = {
                                if (entry.dir) {
                                    // Going into a folder: from the root "img" gives "img", and
                                    // from "img" the entry "icons" gives "img/icons".
                                    path = if (path.isEmpty()) entry.name else "$path/${entry.name}"
                                } else {
                                    // A failed read leaves the editor closed and says the file
                                    // can't be edited.
                                    scope.launch { loadFileForEdit(entry, files, pathState, editingState, errorState) }
                                }
                            },
                            leading = {
                                IconBadge(
                                    if (entry.dir) Glyph.FOLDER else Glyph.DOC,
                                    if (entry.dir) ios.teal else ios.gray,
                                )
                            },
                            trailing = {
                                Box(
                                    Modifier
                                        .size(40.dp)
                                        .clip(RoundedCornerShape(radius))
                                        .clickable { options = entry }
                                        .semantics { contentDescription = tr(R.string.options_for, entry.name) },
                                    contentAlignment = Alignment.Center,
                                ) {
                                    // The 40 dp target opens the options sheet for this entry
                                    // without opening the entry itself.
                                    GlyphIcon(Glyph.MORE, ios.blue, 22.dp)
                                }
                            },
                        )
                    }
                }
            }
        }
    }

    // Each choice opens the name dialog or the upload picker; the sheet closes itself before
    // running the choice.
    if (adding) {
        val anchor = stringResource(R.string.add_here)
        ActionSheet(
            anchor,
            listOf(
                Action(stringResource(R.string.new_folder)) { naming = Naming.Folder },
                Action(stringResource(R.string.new_file)) { naming = Naming.File },
                Action(stringResource(R.string.upload_from_phone)) { uploads.launch("*/*") },
            ),
            dismiss = { adding = false },
        )
    }

    // Folders offer a zip download and files a plain download; rename and delete are offered for
    // every entry.
    options?.let { entry ->
        val actions = mutableListOf<Action>()
        if (entry.dir) {
            actions += Action(tr(R.string.download_zip)) {
                // Must be set before launching, since save gets back only a Uri and reads the
                // entry from here.
                pendingDownload = entry
                // The suggested name adds .zip: folder "img" gives "img.zip".
                saveZip.launch("${entry.name}.zip")
            }
        } else {
            actions += Action(tr(R.string.download)) {
                pendingDownload = entry
                // The suggested name is the entry's own name.
                saveFile.launch(entry.name)
            }
            // Only a .zip gets the unzip action.
            if (entry.name.endsWith(".zip", ignoreCase = true)) {
                actions += Action(tr(R.string.unzip_here)) {
                    act(tr(R.string.unzipping, entry.name)) { source ->
                        val unzipped = source.unzip(path, entry.name)
                        // Builds the notice from the counts; the skipped part is added only when
                        // at least one item was skipped.
                        tr(R.string.unzipped, unzipped.extracted) +
                            if (unzipped.skipped > 0) tr(R.string.unzipped_skipped, unzipped.skipped) else ""
                    }
                }
            }
        }
        // Names the dialog after the entry, so its field starts with the current name.
        actions += Action(tr(R.string.rename)) { naming = Naming.Rename(entry.name) }
        // Opens the confirm dialog rather than deleting at once.
        actions += Action(tr(R.string.delete), destructive = true) { confirm = entry }
        // The trailing lambda is the sheet's dismiss, which closes it.
        ActionSheet(entry.name, actions) { options = null }
    }

    naming?.let { kind ->
        // Keyed on the dialog's kind, so each opening starts from its own text.
        var text by remember(kind) { mutableStateOf((kind as? Naming.Rename)?.name.orEmpty()) }
        fun commit() {
            // Trimmed before use; the enabled check uses isNotBlank, so the trimmed name is never
            // empty.
            val entered = text.trim()
            when (kind) {
                is Naming.Folder -> act { it.createFolder(path, entered) }
                is Naming.File -> act { it.createFile(path, entered) }
                is Naming.Rename -> act { it.rename(path, kind.name, entered) }
            }
            // The dialog closes at once, while the operation runs and reports through act.
            naming = null
        }
        IosDialog(
            title = when (kind) {
                Naming.Folder -> stringResource(R.string.new_folder)
                Naming.File -> stringResource(R.string.new_file)
                is Naming.Rename -> stringResource(R.string.rename)
            },
            confirmLabel = stringResource(R.string.save),
            onConfirm = ::commit,
            onDismiss = { naming = null },
            enabled = text.isNotBlank(),
        ) {
            // A new file gets its own placeholder; the rest ask for a plain name.
            val label = if (kind == Naming.File) R.string.file_name_placeholder else R.string.name
            // Every edit writes back to the keyed text state.
            Field(text, { text = it }, stringResource(label))
        }
    }

    // Confirming deletes in the current folder and closes the dialog; the result shows through
    // act.
    confirm?.let { entry ->
        IosDialog(
            title = stringResource(R.string.delete_named, entry.name),
            confirmLabel = stringResource(R.string.delete),
            destructive = true,
            onConfirm = { act { it.delete(path, entry.name) }; confirm = null },
            onDismiss = { confirm = null },
        ) {
            // A folder gets its own body text; a file gets the cannot-undo text.
            Text(stringResource(if (entry.dir) R.string.delete_folder_body else R.string.cannot_undo), color = ios.label)
        }
    }
}

/** A full-screen editor for one text file. */
@Composable
private fun Editor(name: String, initial: String, save: (String) -> Unit, discard: () -> Unit) {
    // Keyed on the name, so passing a different file resets the text to its initial content.
    var text by remember(name) { mutableStateOf(initial) }
    // Always enabled, so system back discards edits; the screen's own handler is off while a file
    // is open.
    BackHandler(enabled = true) { discard() }

    Column(Modifier.fillMaxSize()) {
        // Save is enabled only while the text differs from the content at opening, and it passes
        // the full text to the caller.
        NavBar(
            name,
            stringResource(R.string.close),
            onBack = discard,
            trailing = {
                NavTextAction(stringResource(R.string.save), enabled = text != initial) { save(text) }
            },
        )
        // Fills the rest of the screen; indicator lines are transparent, so the border and card
        // color mark the field.
        TextField(
            text,
            { text = it },
            Modifier
                .fillMaxSize()
                .padding(horizontal = 12.dp)
                .padding(bottom = 12.dp)
                .border(1.dp, ios.separator, RoundedCornerShape(radius)),
            textStyle = TextStyle(color = ios.label, fontSize = 13.sp, fontFamily = mono, lineHeight = 18.sp),
            colors = TextFieldDefaults.colors(
                focusedContainerColor = ios.card,
                unfocusedContainerColor = ios.card,
                cursorColor = ios.blue,
                focusedIndicatorColor = Color.Transparent,
                unfocusedIndicatorColor = Color.Transparent,
            ),
            shape = RoundedCornerShape(radius),
        )
    }
}

/** A title over a list of actions, shown as a dialog card. */
@Composable
private fun ActionSheet(title: String, actions: List<Action>, dismiss: () -> Unit) {
    // The only button cancels; tapping outside also calls dismiss.
    AlertDialog(
        onDismissRequest = dismiss,
        confirmButton = {
            TextButton(onClick = dismiss, shape = RoundedCornerShape(radius), content = FilesSlots.cancelLabel)
        },
        modifier = Modifier.penTop(ios.blue),
        title = {
            Text(title, color = ios.label, fontSize = 17.sp, fontWeight = FontWeight.SemiBold, maxLines = 2)
        },
        text = {
            Column {
                for (action in actions) {
                    // Each option is a tappable line that closes the sheet before it runs.
                    Text(
                        action.label,
                        Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(radius))
                            .clickable {
                                // When an action sets other state, such as naming or confirm, the
                                // sheet is already gone as the next dialog opens.
                                dismiss()
                                action.run()
                            }
                            .padding(horizontal = 4.dp, vertical = 13.dp),
                        color = if (action.destructive) ios.red else ios.blue,
                        fontSize = 17.sp,
                    )
                }
            }
        },
        shape = RoundedCornerShape(radius),
        containerColor = ios.card,
    )
}
