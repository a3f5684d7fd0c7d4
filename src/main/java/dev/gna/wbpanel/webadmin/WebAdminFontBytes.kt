/*
 * Reads the named font asset fully into bytes, closing the stream afterward.
 */
package dev.gna.wbpanel.webadmin

internal fun WebAdmin.fontBytes(name: String): ByteArray =
    ctx.assets.open("webadmin/fonts/$name").use { it.readBytes() }
