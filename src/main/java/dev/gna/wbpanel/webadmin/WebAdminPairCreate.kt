/*
 * Opens a pairing: after pairing(null), it answers 429 once MAX_PAIRINGS entries exist, otherwise
 * stores a Pairing under a random token with the caller's host and expiry, and returns the id as
 * JSON.
 */
package dev.gna.wbpanel.webadmin

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.response.respond
import io.ktor.server.plugins.origin
import io.ktor.util.pipeline.PipelineContext
import org.json.JSONObject

internal suspend fun WebAdmin.createPairing(context: PipelineContext<Unit, ApplicationCall>) {
    pairing(null)
    if (pairings.size >= WebAdmin.MAX_PAIRINGS) {
        context.call.respond(HttpStatusCode.TooManyRequests)
        return
    }
    val id = randomToken(16)
    pairings[id] = WebAdmin.Pairing(
        context.call.request.origin.remoteHost,
        System.currentTimeMillis() + WebAdmin.PAIRING_MS,
    )
    // expiresIn is in seconds, e.g. a PAIRING_MS of 60000 gives 60.
    json(context.call, JSONObject().put("id", id).put("expiresIn", WebAdmin.PAIRING_MS / 1000))
}
