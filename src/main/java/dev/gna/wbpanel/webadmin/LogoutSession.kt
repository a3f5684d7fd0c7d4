package dev.gna.wbpanel.webadmin

import io.ktor.http.HttpHeaders
import io.ktor.server.application.ApplicationCall
import io.ktor.server.response.header

/** Borra la sesión actual: saca el token de las sesiones y manda cookie con Max-Age=0. */
internal suspend fun WebAdmin.logoutSession(call: ApplicationCall) {
    call.request.cookies[WebAdmin.COOKIE]?.let { sessions.remove(it) }
    // Sent even without a cookie; Max-Age=0 on the same Path makes browsers drop it.
    call.response.header(HttpHeaders.SetCookie, "${WebAdmin.COOKIE}=; Path=/; Max-Age=0")
    ok(call)
}
