package dev.gna.wbpanel.webadmin

import dev.gna.wbpanel.Settings

import io.ktor.server.application.ApplicationCall

private suspend fun WebAdmin.applyAutostart(call: ApplicationCall) {
    // A missing "enabled" field reads as false and turns autostart off.
    val on = call.body().optBoolean("enabled")
    Settings.setAutostart(ctx, on)
    ok(call)
}
