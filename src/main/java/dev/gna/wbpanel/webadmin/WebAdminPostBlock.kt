/*
 * Calls block with this pipeline's ApplicationCall and adds no other handling.
 */
package dev.gna.wbpanel.webadmin

import io.ktor.server.application.ApplicationCall
import io.ktor.util.pipeline.PipelineContext

internal suspend fun PipelineContext<Unit, ApplicationCall>.runPostBlock(
    block: suspend (ApplicationCall) -> Unit,
) {
    block(context)
}
