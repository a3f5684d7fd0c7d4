/*
 * Applies action to files on the caller's dispatcher and returns its result.
 */
package dev.gna.wbpanel.ui

import dev.gna.wbpanel.hosting.SiteFiles

suspend fun <T> runFileAction(
    files: SiteFiles,
    action: (SiteFiles) -> T,
): T = action(files)
