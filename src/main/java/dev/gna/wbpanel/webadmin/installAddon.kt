/*
 * Installs the addon named by the name parameter (empty if absent), then calls ok.
 */
package dev.gna.wbpanel.webadmin

import dev.gna.wbpanel.hosting.Stack
import io.ktor.server.application.ApplicationCall

internal suspend fun WebAdmin.installAddon(call: ApplicationCall) {
    Stack.installAddon(call.parameters["name"].orEmpty())
    ok(call)
}
