package dev.gna.wbpanel.webadmin

import dev.gna.wbpanel.hosting.Stack
import io.ktor.server.application.ApplicationCall

/**
 * ok(call) is reached only if Stack.deleteMailbox returns without throwing.
 */
internal suspend fun WebAdmin.deleteMailbox(call: ApplicationCall) {
    Stack.deleteMailbox(call.parameters["id"].orEmpty())
    ok(call)
}
