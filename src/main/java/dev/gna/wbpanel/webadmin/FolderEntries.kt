/*
 * Lists a site folder's entries for one web admin request, at the path it names.
 */
package dev.gna.wbpanel.webadmin

import dev.gna.wbpanel.hosting.SiteFiles

import io.ktor.server.application.ApplicationCall

/**
 * Reads the "path" value through admin.query, then hands it to SiteFiles.list.
 */
private class FolderEntries(private val files: SiteFiles, private val admin: WebAdmin, private val call: ApplicationCall) { fun run(): List<SiteFiles.Entry> { return files.list(admin.query(call, "path")) } }
