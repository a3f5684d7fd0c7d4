/*
 * Deletes the backup named by the id parameter (empty if absent), then calls ok.
 */
package dev.gna.wbpanel.webadmin

import dev.gna.wbpanel.hosting.Stack
import io.ktor.server.application.ApplicationCall

internal suspend fun WebAdmin.deleteBackup(call: ApplicationCall) {
    Stack.deleteBackup(call.parameters["id"].orEmpty())
    ok(call)
}
