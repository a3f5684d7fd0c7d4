package dev.gna.wbpanel.webadmin

import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.response.header
import io.ktor.server.response.respond
import io.ktor.server.response.respondBytes
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Шрифты (woff2). Только [a-z0-9-]+.woff2 без путей. */
internal suspend fun WebAdmin.serveFont(call: ApplicationCall) {
    val name = call.parameters["name"].orEmpty()
    // Names are limited to lowercase letters, digits and hyphens plus .woff2, so slashes and dot
    // segments never reach fontBytes.
    if (!name.matches(Regex("[a-z0-9-]+\\.woff2"))) {
        call.respond(HttpStatusCode.NotFound)
        return
    }
    // Any read failure, including a missing file, becomes the same 404.
    val bytes = try {
        withContext(Dispatchers.IO) { fontBytes(name) }
    } catch (e: Throwable) {
        null
    }
    if (bytes == null) {
        call.respond(HttpStatusCode.NotFound)
        return
    }
    // 604800 seconds is 7 days.
    call.response.header(HttpHeaders.CacheControl, "public, max-age=604800")
    call.respondBytes(bytes, ContentType("font", "woff2"))
}
