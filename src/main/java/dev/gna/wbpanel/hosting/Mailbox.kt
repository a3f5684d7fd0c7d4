package dev.gna.wbpanel.hosting

/** Caixa de e-mail. */
data class Mailbox(val id: String, val address: String)
