/*
 * Passes the body's enabled flag to Stack.setDbAdmin; a missing flag means false.
 */
package dev.gna.wbpanel.webadmin

import dev.gna.wbpanel.hosting.Stack
import io.ktor.server.application.ApplicationCall

internal suspend fun WebAdmin.setDbAdmin(call: ApplicationCall) {
    Stack.setDbAdmin(body(call).optBoolean("enabled"))
    ok(call)
}
