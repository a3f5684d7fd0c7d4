/*
 * Runs Stack.restartApp on the name of the route's site, then calls ok.
 */
package dev.gna.wbpanel.webadmin

import dev.gna.wbpanel.hosting.Stack
import io.ktor.server.application.ApplicationCall

internal suspend fun WebAdmin.restartSiteApp(call: ApplicationCall) {
        Stack.restartApp(site(call.parameters["site"]).name)
        ok(call)
    }
