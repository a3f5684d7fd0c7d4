/*
 * Runs Stack.deploy on the name of the route's site, then calls ok once it returns.
 */
package dev.gna.wbpanel.webadmin

import dev.gna.wbpanel.hosting.Stack
import io.ktor.server.application.ApplicationCall

internal suspend fun WebAdmin.deploySite(call: ApplicationCall) {
        Stack.deploy(site(call.parameters["site"]).name)
        ok(call)
    }
