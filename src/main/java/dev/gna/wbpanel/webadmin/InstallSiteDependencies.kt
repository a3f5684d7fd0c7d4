/*
 * Runs Stack.installDependencies on the name of the route's site, then calls ok.
 */
package dev.gna.wbpanel.webadmin

import dev.gna.wbpanel.hosting.Stack
import io.ktor.server.application.ApplicationCall

internal suspend fun WebAdmin.installSiteDependencies(call: ApplicationCall) {
        Stack.installDependencies(site(call.parameters["site"]).name)
        ok(call)
    }
