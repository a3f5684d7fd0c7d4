package dev.gna.wbpanel.webadmin

import dev.gna.wbpanel.hosting.SiteFiles

import io.ktor.server.application.ApplicationCall

/** Записывает текст в файл, заданный параметрами запроса path и name. */
fun writeFileText(files: SiteFiles, admin: WebAdmin, call: ApplicationCall, body: String) {
    // This is not a suspend function, so the write blocks the calling thread.
    files.writeText(admin.query(call, "path"), admin.query(call, "name"), body)
}
