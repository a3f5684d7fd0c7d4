package dev.gna.wbpanel.webadmin

import dev.gna.wbpanel.hosting.Stack
import io.ktor.server.application.ApplicationCall

internal suspend fun WebAdmin.applyBandwidthLimit(call: ApplicationCall) {
    val body = body(call)
    // A missing or non-integer "mbps" value is passed as -1. No site is involved.
    Stack.setBandwidthLimit(body.optInt("mbps", -1))
    ok(call)
}
