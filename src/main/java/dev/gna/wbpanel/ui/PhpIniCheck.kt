package dev.gna.wbpanel.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Прогон проверки php.ini: выполняет [PhpIniProblem.check] в фоне
 * и записывает результат (успех и текст) в состояние.
 */
class PhpIniCheck(
    private val okText: String,
    private val textState: MutableState<String>,
    private val resultState: MutableState<Pair<Boolean, String>?>,
) {
    suspend fun execute() {
        // Check runs on the IO dispatcher; the state write below happens back in the caller's
        // context.
        val bad = withContext(Dispatchers.IO) {
            PhpIniProblem(textState).check()
        }
        // A null result means no problem.
        resultState.value =
            if (bad == null) Pair(true, okText) else Pair(false, bad)
    }
}
