package dev.gna.wbpanel.ui

/** Компонент стека: имя, лицензия, источник. */
class Component(
    val name: String,
    val license: String,
    val source: String,
)
