/*
 * Runs one file operation named by "op" in the JSON request body against the site's files, on the
 * IO dispatcher, then answers with a JSON object. Unzip adds "extracted" and "skipped" counts to
 * that reply.
 */
package dev.gna.wbpanel.webadmin

import dev.gna.wbpanel.R
import dev.gna.wbpanel.tr

import io.ktor.server.application.ApplicationCall

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

/** Операции над файлом из тела запроса {op,path,name,newName}: delete/rename/mkdir/touch/unzip. */
suspend fun fileAction(admin: WebAdmin, call: ApplicationCall) {
    val files = admin.siteFiles(call)
    val b = admin.body(call)
    val path = b.optString("path")
    val name = b.optString("name")
    // "ok" is set before the operation runs, but an operation that throws means this object is
    // never sent.
    val result = JSONObject().put("ok", true)
    withContext(Dispatchers.IO) {
        // Any other op value, including a missing one, falls to else and throws BadRequest.
        when (b.optString("op")) {
            "delete" -> files.delete(path, name)
            "rename" -> files.rename(path, name, b.optString("newName"))
            "mkdir" -> files.createFolder(path, name)
            "touch" -> files.createFile(path, name)
            "unzip" -> {
                val r = files.unzip(path, name)
                result.put("extracted", r.extracted).put("skipped", r.skipped)
            }
            else -> throw WebAdmin.BadRequest(tr(R.string.err_operation))
        }
    }
    admin.json(call, result)
}
