/*
 * Sets the password of the mailbox named by the id parameter from the body's password field, then
 * calls ok.
 */
package dev.gna.wbpanel.webadmin

import dev.gna.wbpanel.hosting.Stack
import io.ktor.server.application.ApplicationCall

internal suspend fun WebAdmin.setMailboxPassword(call: ApplicationCall) {
    val email = call.parameters["id"].orEmpty()
    Stack.setMailboxPassword(email, body(call).optString("password"))
    ok(call)
}
