/*
 * Passes the body's mbps to Stack as the bandwidth limit, using -1 when absent, then acknowledges.
 */
package dev.gna.wbpanel.webadmin

import dev.gna.wbpanel.hosting.Stack
import io.ktor.server.application.ApplicationCall

internal suspend fun WebAdmin.applyBandwidthLimit(call: ApplicationCall) {
    Stack.setBandwidthLimit(body(call).optInt("mbps", -1))
    ok(call)
}
