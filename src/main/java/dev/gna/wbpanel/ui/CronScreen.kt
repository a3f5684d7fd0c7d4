/*
 * Shows the cron jobs from a Stack.State snapshot and lets the user toggle, add and delete them
 * through two dialogs. Two remembered values drive the dialogs: adding opens the new-job form, and
 * selectedJob holds the job waiting for delete confirmation. Every change goes through a Stack
 * call (setCronEnabled, addCron, removeCron). The list itself is drawn only from the state passed
 * in, never edited locally. Mutating controls are disabled while state.busy is non-null.
 */
package dev.gna.wbpanel.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.gna.wbpanel.R
import dev.gna.wbpanel.hosting.CronJob
import dev.gna.wbpanel.hosting.Stack
import dev.gna.wbpanel.tr
import kotlin.text.Regex
import androidx.compose.runtime.State

@Composable
internal fun CronScreen(state: Stack.State, onBack: () -> Unit) {
    // idle is true only when busy is null, and every mutating control is gated on it; adding a job
    // also requires state.installed.
    val idle = state.busy == null
    var adding by remember { mutableStateOf(false) }
    // A non-null value opens the delete dialog for that job, and both confirm and dismiss set it
    // back to null.
    var selectedJob by remember { mutableStateOf<CronJob?>(null) }

    Column(modifier = Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        NavBar(stringResource(R.string.cron_jobs), stringResource(R.string.home), onBack) {
            NavAction(Glyph.PLUS, stringResource(R.string.new_job), idle && state.installed) { adding = true }
        }
        Page {
            Activity(state)
            // With no jobs, a placeholder cell and a second new-job button appear besides the nav
            // bar action.
            if (state.cron.isEmpty()) {
                Group(
                    null,
                    footer = stringResource(R.string.cron_empty_footer)
                ) {
                    Cell(title = stringResource(R.string.cron_empty))
                }
                PrimaryButton(stringResource(R.string.new_job), idle && state.installed) { adding = true }
            }
            for (job in state.cron) {
                // Each job gets its own group, headed by describeCron of its schedule.
                Group(describeCron(job.schedule)) {
                    Cell(
                        title = job.command,
                        titleMono = true
                    )
                    Cell(
                        title = stringResource(R.string.cron_active),
                        trailing = {
                            IosSwitch(
                                job.enabled,
                                { Stack.setCronEnabled(job.id, it) },
                                stringResource(R.string.cron_active_switch),
                                idle
                            )
                        }
                    )
                    // Tapping delete only records the job, so removal waits for the confirmation
                    // dialog below.
                    Cell(
                        title = stringResource(R.string.delete_job),
                        titleColor = ios.red,
                        chevron = false,
                        enabled = idle,
                        onClick = { selectedJob = job }
                    )
                }
            }
            if (state.cron.isNotEmpty()) {
                Group(
                    stringResource(R.string.cron_last_output),
                    footer = if (state.running) null else stringResource(R.string.cron_stopped_footer)
                ) {
                    Text(
                        state.cronLog.ifEmpty { stringResource(R.string.cron_no_output) },
                        modifier = Modifier.padding(16.dp),
                        color = ios.label,
                        fontSize = 12.sp,
                        fontFamily = mono,
                        lineHeight = 17.sp
                    )
                }
            }
        }
    }

    if (adding) {
        // These values are remembered inside the adding branch, so closing the dialog discards
        // them and reopening starts with a blank command and the first preset.
        var command by remember { mutableStateOf("") }
        // Presets are pairs: first is a label key passed through tr, second is the cron
        // expression, and an empty second means a custom schedule.
        var preset by remember { mutableStateOf(CRON_PRESETS[0]) }
        var fields by remember { mutableStateOf("") }
        var error by remember { mutableStateOf<String?>(null) }
        val title = stringResource(R.string.new_job)
        val save = stringResource(R.string.save)
        IosDialog(title, save, {
            // A custom schedule comes from the fields input, with runs of whitespace collapsed.
            val expression = preset.second.ifEmpty { fields.trim().replace(Regex("\\s+"), " ") }
            // A non-null error keeps the dialog open and is shown below the fields; only a null
            // result adds the job and closes the dialog.
            error = Stack.validateCron(expression, command)
            if (error == null) {
                Stack.addCron(expression, command)
                adding = false
            }
        }, { adding = false }) {
            Field(
                command,
                { command = it },
                stringResource(R.string.command)
            )
            Caption(stringResource(R.string.frequency))
            Segmented(CRON_PRESETS, preset, { tr(it.first) }) { preset = it }
            // The raw fields input appears only for the custom preset, whose expression is empty.
            if (preset.second.isEmpty()) {
                Field(
                    fields,
                    { fields = it },
                    stringResource(R.string.cron_fields)
                )
            }
            error?.let { Text(it, color = ios.red, fontSize = 14.sp) }
        }
    }

    selectedJob?.let { job ->
        IosDialog(
            stringResource(R.string.delete_job),
            stringResource(R.string.delete),
            destructive = true,
            onConfirm = {
                Stack.removeCron(job.id)
                selectedJob = null
            },
            onDismiss = { selectedJob = null }
        ) {
            // The command is shown in the mono font so the user can confirm which job is being
            // deleted.
            Text(
                job.command,
                color = ios.label,
                fontSize = 13.sp,
                fontFamily = mono
            )
        }
    }
}
