package dev.gna.wbpanel.webadmin

import io.ktor.server.application.ApplicationCall
import io.ktor.util.pipeline.PipelineContext

/** Ejecuta el bloque de una ruta DELETE con la llamada del contexto. */
internal suspend fun WebAdmin.runDeleteApiBlock(block: suspend (ApplicationCall) -> Unit, context: PipelineContext<Unit, ApplicationCall>) {
    // context.context is the ApplicationCall, so the block never sees the pipeline.
    block(context.context)
}
