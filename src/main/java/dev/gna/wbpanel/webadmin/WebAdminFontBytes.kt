package dev.gna.wbpanel.webadmin

private fun WebAdmin.fontBytes(name: String): ByteArray =
    ctx.assets.open("webadmin/fonts/$name").use { it.readBytes() }
