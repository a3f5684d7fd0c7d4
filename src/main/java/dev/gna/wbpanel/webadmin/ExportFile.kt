/*
 * Serves a site file or folder as a download: a folder is streamed as a zip archive and a file as
 * raw bytes. The entry is first checked against the listing of path, then the attachment filename
 * is set, and finally the content is written into the response stream.
 */
package dev.gna.wbpanel.webadmin

import dev.gna.wbpanel.R
import dev.gna.wbpanel.tr
import io.ktor.http.ContentDisposition
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.server.application.ApplicationCall
import io.ktor.server.response.header
import io.ktor.server.response.respondOutputStream

internal suspend fun WebAdmin.exportFile(call: ApplicationCall) {
    val files = siteFiles(call)
    val name = query(call, "name")
    // Folder mode requires zip to be exactly 1; any other value or no value at all means a single
    // file.
    val isZip = query(call, "zip") == "1"
    // A missing file or folder is answered with its error before the download starts.
    files.list(query(call, "path")).firstOrNull { it.name == name && it.dir == isZip }
        ?: throw WebAdmin.BadRequest(tr(if (isZip) R.string.err_not_folder else R.string.err_not_file, name))
    with(call.response) {
        // The header is set before respondOutputStream starts writing, so a folder named docs
        // downloads as docs.zip.
        header(HttpHeaders.ContentDisposition, ContentDisposition.Attachment.withParameter("filename", if (isZip) "$name.zip" else name
        ).toString()
        )
    }
    call.respondOutputStream(contentType = if (isZip) ContentType.Application.Zip else ContentType.Application.OctetStream) {
        if (isZip) files.exportZip(query(call, "path"), name, this)
        else files.export(query(call, "path"), name, this)
    }
}
