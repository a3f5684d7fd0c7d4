/*
 * Reads the bundled index.html, sets its language attribute, and responds with uncached HTML.
 */
package dev.gna.wbpanel.webadmin

import dev.gna.wbpanel.R
import dev.gna.wbpanel.tr

import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.server.application.ApplicationCall
import io.ktor.server.response.header
import io.ktor.server.response.respondText
import io.ktor.util.pipeline.PipelineContext

import kotlin.text.Charsets

/** Sirve index.html con el código de idioma de la app en la etiqueta html. */
internal suspend fun WebAdmin.serveIndexPage(context: PipelineContext<Unit, ApplicationCall>) {
    val bytes = loadIndexHtml()
    // Only the exact first `<html lang="es">` is replaced; any other spacing or attribute order
    // leaves the tag unchanged.
    val html = String(bytes, Charsets.UTF_8)
        .replaceFirst("<html lang=\"es\">", "<html lang=\"" + tr(R.string.lang_code) + "\">")
    // Headers must be set before respondText sends the response.
    context.context.response.header(HttpHeaders.CacheControl, "no-cache")
    context.context.respondText(html, ContentType.Text.Html)
}
