/*
 * Reads the "enabled" flag from the request body, saves it as the autostart setting and replies
 * ok.
 */
package dev.gna.wbpanel.webadmin

import dev.gna.wbpanel.Settings

import io.ktor.server.application.ApplicationCall

internal suspend fun WebAdmin.applyAutostart(call: ApplicationCall) {
    val on = body(call).optBoolean("enabled")
    Settings.setAutostart(ctx, on)
    ok(call)
}
