/*
 * Starts or stops the server on request, recording the wanted state in Settings before acting.
 */
package dev.gna.wbpanel.webadmin

import dev.gna.wbpanel.R
import dev.gna.wbpanel.Settings
import dev.gna.wbpanel.hosting.Stack
import dev.gna.wbpanel.tr
import io.ktor.server.application.ApplicationCall

suspend fun WebAdmin.startOrStopServer(call: ApplicationCall) {
    // A missing action reads as an empty string, which falls to the bad-request branch.
    when (body(call).optString("action")) {
        "start" -> { Settings.setServerWanted(ctx, true); Stack.start() }
        "stop" -> { Settings.setServerWanted(ctx, false); Stack.stop() }
        else -> throw WebAdmin.BadRequest(tr(R.string.err_action))
    }
    ok(call)
}
