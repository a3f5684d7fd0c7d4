/*
 * Serves a pairing's QR code as SVG: an id for which pairing() returns null gets 404, otherwise
 * the image encodes PAIR_URI with the id appended.
 */
package dev.gna.wbpanel.webadmin

import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.response.header
import io.ktor.server.response.respond
import io.ktor.server.response.respondText
import io.ktor.util.pipeline.PipelineContext

internal suspend fun WebAdmin.pairQrCode(context: PipelineContext<Unit, ApplicationCall>) {
    val id = context.call.parameters["id"]
    if (pairing(id) == null) {
        context.call.respond(HttpStatusCode.NotFound)
        return
    }
    // no-store stops caches from keeping an image whose pairing expires.
    context.call.response.header(HttpHeaders.CacheControl, "no-store")
    context.call.respondText(Qr.svg(WebAdmin.PAIR_URI + id), ContentType.Image.SVG)
}
