/*
 * Serves the i18n.js asset as JavaScript, passing the call held by the pipeline context to asset.
 */
package dev.gna.wbpanel.webadmin

import io.ktor.http.ContentType
import io.ktor.server.application.ApplicationCall
import io.ktor.util.pipeline.PipelineContext

internal suspend fun WebAdmin.serveI18nScript(context: PipelineContext<Unit, ApplicationCall>) {
        asset(context.context, "i18n.js", ContentType.Application.JavaScript)
    }
