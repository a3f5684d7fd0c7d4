/*
 * Passes the body's enabled flag for the route's site to Stack.setAdminLocal, then calls ok.
 */
package dev.gna.wbpanel.webadmin

import dev.gna.wbpanel.hosting.Stack
import io.ktor.server.application.ApplicationCall

internal suspend fun WebAdmin.setAdminLocalEnabled(call: ApplicationCall) {
        Stack.setAdminLocal(site(call.parameters["site"]).name, body(call).optBoolean("enabled"))
        ok(call)
    }
