package dev.gna.wbpanel.webadmin

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Lee el frontend webadmin/index.html de assets. Se hace en cada request. */
internal suspend fun WebAdmin.loadIndexHtml(): ByteArray = withContext(Dispatchers.IO) {
    // Dispatchers.IO keeps the blocking asset stream read off the calling dispatcher.
    ctx.assets.open("webadmin/index.html").use { it.readBytes() }
}
