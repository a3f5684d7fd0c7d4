/*
 * Returns a named service's log as plain text, or 404 when Stack gives no log.
 */
package dev.gna.wbpanel.webadmin

import dev.gna.wbpanel.hosting.Stack
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.response.respond
import io.ktor.server.response.respondText
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun respondServiceLog(call: ApplicationCall) {
    // The read runs on the IO dispatcher, not the caller's, and a missing name is passed as an
    // empty string.
    val log = withContext(Dispatchers.IO) { Stack.serviceLog(call.parameters["name"].orEmpty()) }
    if (log == null) {
        call.respond(HttpStatusCode.NotFound)
    } else {
        call.respondText(log, ContentType.Text.Plain)
    }
}
