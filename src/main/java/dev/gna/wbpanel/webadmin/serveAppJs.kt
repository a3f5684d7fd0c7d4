/*
 * Serves the app.js asset as JavaScript, passing asset the call taken from the pipeline context.
 */
package dev.gna.wbpanel.webadmin

import io.ktor.http.ContentType
import io.ktor.server.application.ApplicationCall
import io.ktor.util.pipeline.PipelineContext

internal suspend fun WebAdmin.serveAppJs(context: PipelineContext<Unit, ApplicationCall>) {
    asset(context.context, "app.js", ContentType.Application.JavaScript)
}
