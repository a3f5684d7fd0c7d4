package dev.gna.wbpanel.webadmin

import io.ktor.server.application.ApplicationCall
import io.ktor.util.pipeline.PipelineContext

/** Ejecuta el bloque de una ruta GET con la llamada del contexto. */
internal suspend fun WebAdmin.runGetApiBlock(block: suspend (ApplicationCall) -> Unit, context: PipelineContext<Unit, ApplicationCall>) {
    // As with DELETE, the block receives only the ApplicationCall.
    block(context.context)
}
