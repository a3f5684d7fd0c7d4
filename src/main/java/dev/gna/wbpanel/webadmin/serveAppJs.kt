package dev.gna.wbpanel.webadmin

import io.ktor.http.ContentType
import io.ktor.server.application.ApplicationCall
import io.ktor.util.pipeline.PipelineContext

private suspend fun WebAdmin.serveAppJs(call: PipelineContext<Unit, ApplicationCall>) {
    // The parameter is a pipeline context, so its call is reached through context.
    call.context.asset("app.js", ContentType.Application.JavaScript)
}
