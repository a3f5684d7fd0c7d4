/*
 * Edits a PHP ini text in memory and lets the user save it, check it, reset it or view a read-only
 * base file. When the screen enters composition, the custom file is read on the IO dispatcher and
 * written into both initial and text, so the two start equal. Edits change only text, and Save
 * compares it with initial to decide whether it is enabled. Check and reset run in coroutines from
 * a composition-bound scope. Check reports into status, which shows a green or red line until the
 * next edit clears it.
 */
package dev.gna.wbpanel.ui

import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.gna.wbpanel.R
import dev.gna.wbpanel.hosting.Stack
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import androidx.compose.runtime.State

@Composable
fun PhpIniScreen(state: Stack.State, back: () -> Unit) {
    // Null means the file has not loaded yet; Save, Check and editing all wait for a value here.
    val initial = remember { mutableStateOf<String?>(null) }
    // Holds the editor contents. Only the editor and the two loaders write to it.
    val text = remember { mutableStateOf("") }
    // True shows the message in green and false in red. Null hides the line.
    val status = remember { mutableStateOf<Pair<Boolean, String>?>(null) }
    val showBase = remember { mutableStateOf(false) }
    // Tied to this composition, so the check and reload coroutines are cancelled when the screen
    // leaves it.
    val scope = rememberCoroutineScope()
    val ok = stringResource(R.string.php_ini_ok)
    // Keyed on Unit, so the read runs once each time the screen enters composition, not on
    // recomposition.
    LaunchedEffect(Unit) {
        val doc = withContext(Dispatchers.IO) { Stack.phpIniCustom() }
        initial.value = doc
        text.value = doc
    }
    // Gates Save and the reset action, but not Check, which may run while an operation is busy.
    val idle = state.busy == null
    Column(Modifier.fillMaxSize()) {
        NavBar(stringResource(R.string.php_ini), stringResource(R.string.home), back) {
            // Save is enabled only when no operation is running, the file has loaded and the text
            // differs from the last loaded or saved copy.
            NavTextAction(stringResource(R.string.save), idle && initial.value != null &&
                text.value != initial.value) {
                Stack.savePhpIni(text.value)
                // After a save the edited text becomes the new baseline, so Save disables again
                // until the next edit.
                initial.value = text.value
            }
        }
        Column(Modifier.padding(start = 16.dp, top = 16.dp, end = 16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Activity(state)
            Text(stringResource(R.string.php_ini_footer), color = ios.secondary,
                fontSize = 13.sp, lineHeight = 19.sp)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                OutlineAction(stringResource(R.string.php_ini_check),
                    initial.value != null) {
                    // The success text is resolved during composition because stringResource
                    // cannot be called inside the coroutine.
                    scope.launch { PhpIniCheck(ok, text, status).execute() }
                }
                // Always enabled, even before the file has loaded, because it reads a separate
                // base file.
                OutlineAction(stringResource(R.string.php_ini_base_short)) { showBase.value = true }
                OutlineAction(stringResource(R.string.php_ini_reset_short), idle) {
                    // Passing null happens before the reload is launched, and the reload then
                    // receives both initial and text, the same pair that the first load fills.
                    Stack.savePhpIni(null)
                    scope.launch { PhpIniReload(initial, text).execute() }
                }
            }
            status.value?.let { (s, msg) ->
                Text(msg, color = if (s) ios.green else ios.red, fontSize = 14.sp)
            }
        }
        // One shape is shared by the border and the field so their corners line up.
        val cell = RoundedCornerShape(ios.radius)
        // weight(1f) gives the field all the height left below the action column.
        TextField(
            value = text.value,
            onValueChange = { text.value = it; status.value = null },
            modifier = Modifier.weight(1f).fillMaxWidth().padding(16.dp)
                .border(1.dp, ios.separator, cell),
            enabled = initial.value != null,
            textStyle = TextStyle(color = ios.label, fontSize = 13.sp,
                fontFamily = mono, lineHeight = 18.sp),
            shape = cell,
            colors = TextFieldDefaults.colors(
                focusedContainerColor = ios.card, unfocusedContainerColor = ios.card,
                disabledContainerColor = ios.card, focusedIndicatorColor = Color.Transparent,
                unfocusedIndicatorColor = Color.Transparent, disabledIndicatorColor = Color.Transparent,
                cursorColor = ios.blue
            )
        )
    }
    if (showBase.value) {
        // This is read once each time the dialog opens, because the remembered value leaves
        // composition when the dialog closes.
        val base = remember { Stack.phpIniBase() }
        IosDialog(stringResource(R.string.php_ini_base), stringResource(R.string.close),
            { showBase.value = false }, { showBase.value = false }) {
            // Horizontal scrolling keeps long ini lines unwrapped.
            Box(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState())) {
                Text(base, color = ios.label, fontSize = 11.sp,
                    fontFamily = mono, lineHeight = 15.sp)
            }
        }
    }
}
