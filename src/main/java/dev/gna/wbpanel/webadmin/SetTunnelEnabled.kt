/*
 * Passes the body's enabled flag for the route's site to Stack.setTunnel, then calls ok.
 */
package dev.gna.wbpanel.webadmin

import dev.gna.wbpanel.hosting.Stack
import io.ktor.server.application.ApplicationCall

internal suspend fun WebAdmin.setTunnelEnabled(call: ApplicationCall) {
        Stack.setTunnel(site(call.parameters["site"]).name, body(call).optBoolean("enabled"))
        ok(call)
    }
