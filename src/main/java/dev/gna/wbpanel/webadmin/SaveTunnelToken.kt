/*
 * Passes the token from the request body to the stack and replies ok.
 */
package dev.gna.wbpanel.webadmin

import dev.gna.wbpanel.hosting.Stack

import io.ktor.server.application.ApplicationCall

// Ручной токен туннеля. Пусто → снимаем.
internal suspend fun WebAdmin.saveTunnelToken(call: ApplicationCall) {
    // Whitespace-only input trims to empty and becomes null, so "   " also clears the token.
    val t = body(call).optString("token").trim().ifEmpty { null }
    Stack.setTunnelToken(t)
    ok(call)
}
