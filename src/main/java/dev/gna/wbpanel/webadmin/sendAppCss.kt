/*
 * Serves the app.css asset as CSS by passing the pipeline's call on to asset.
 */
package dev.gna.wbpanel.webadmin

import io.ktor.http.ContentType
import io.ktor.server.application.ApplicationCall
import io.ktor.util.pipeline.PipelineContext

internal suspend fun WebAdmin.sendAppCss(context: PipelineContext<Unit, ApplicationCall>) =
    asset(context.context, "app.css", ContentType.Text.CSS)
