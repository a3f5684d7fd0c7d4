/*
 * Creates a database for the route's site from the body's trimmed name and engine, then calls ok.
 */
package dev.gna.wbpanel.webadmin

import dev.gna.wbpanel.hosting.Stack
import io.ktor.server.application.ApplicationCall

internal suspend fun WebAdmin.createSiteDatabase(call: ApplicationCall) {
        val b = body(call)
        Stack.createSiteDatabase(site(call.parameters["site"]).name, b.optString("name").trim(), engine(b.optString("engine")))
        ok(call)
    }
