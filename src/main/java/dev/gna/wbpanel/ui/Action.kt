package dev.gna.wbpanel.ui

/** Действие: текст кнопки, признак опасности и само действие. */
class Action(
    val label: String,
    val destructive: Boolean = false,
    val run: () -> Unit,
)
