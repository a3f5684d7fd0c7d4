/*
 * Lists the folder given by the "path" query parameter and returns each entry's name, folder flag,
 * size and modification time as a JSON array.
 */
package dev.gna.wbpanel.webadmin

import io.ktor.server.application.ApplicationCall

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONObject

/** Листинг папки: имя, признак папки, размер и время изменения каждой записи. */
suspend fun listFiles(admin: WebAdmin, call: ApplicationCall) {
    val files = admin.siteFiles(call)
    // Only the listing call runs on the IO dispatcher; the mapping to JSON happens after
    // withContext returns.
    val list = withContext(Dispatchers.IO) {
        files.list(admin.query(call, "path"))
    }.map {
        JSONObject().put("name", it.name).put("dir", it.dir)
            .put("size", it.size).put("modified", it.modified)
    }
    admin.json(call, JSONArray(list))
}
