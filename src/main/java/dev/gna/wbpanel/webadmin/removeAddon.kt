package dev.gna.wbpanel.webadmin

import dev.gna.wbpanel.hosting.Stack
import io.ktor.server.application.ApplicationCall

/**
 * ok(call) is reached only if Stack.removeAddon returns without throwing.
 */
internal suspend fun WebAdmin.removeAddon(call: ApplicationCall) {
    Stack.removeAddon(call.parameters["name"].orEmpty())
    ok(call)
}
