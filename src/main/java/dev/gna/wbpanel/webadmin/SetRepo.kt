/*
 * Passes the body's repo and branch strings for the route's site to Stack.setRepo, then calls ok.
 */
package dev.gna.wbpanel.webadmin

import dev.gna.wbpanel.hosting.Stack
import io.ktor.server.application.ApplicationCall

internal suspend fun WebAdmin.setRepo(call: ApplicationCall) {
        val b = body(call)
        Stack.setRepo(site(call.parameters["site"]).name, b.optString("repo"), b.optString("branch"))
        ok(call)
    }
