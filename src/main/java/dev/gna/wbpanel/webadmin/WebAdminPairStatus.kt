/*
 * Answers a poll for one pairing: an id pairing() returns null for gets 404, a pending one gets
 * approved false, and an approved one also starts a session.
 */
package dev.gna.wbpanel.webadmin

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.response.respond
import io.ktor.util.pipeline.PipelineContext
import org.json.JSONObject

internal suspend fun WebAdmin.pairStatus(context: PipelineContext<Unit, ApplicationCall>) {
    val id = context.call.parameters["id"]
    val pairing = pairing(id)
    if (pairing == null) {
        context.call.respond(HttpStatusCode.NotFound)
    } else if (pairing.approved) {
        // Removing the entry from the map first means the approval cannot be claimed again from
        // it.
        pairings.remove(id)
        startSession(context.call)
        json(context.call, JSONObject().put("approved", true))
    } else {
        json(context.call, JSONObject().put("approved", false))
    }
}
