/*
 * Sends a test mail to the request body's to field, then calls ok.
 */
package dev.gna.wbpanel.webadmin

import dev.gna.wbpanel.hosting.Stack
import io.ktor.server.application.ApplicationCall

internal suspend fun WebAdmin.sendTestMail(call: ApplicationCall) {
    Stack.sendTestMail(body(call).optString("to"))
    ok(call)
}
