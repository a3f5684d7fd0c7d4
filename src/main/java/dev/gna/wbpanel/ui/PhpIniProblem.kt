package dev.gna.wbpanel.ui

import androidx.compose.runtime.MutableState
import dev.gna.wbpanel.hosting.Stack

/**
 * Проверка текста php.ini из редактора. Возвращает строку
 * ошибки (ок → null).
 */
class PhpIniProblem(private val textState: MutableState<String>) {
    /**
     * Reads the draft once, at call time; later edits are not checked.
     */
    suspend fun check(): String? =
        Stack.checkPhpIni(textState.value)
}
