package dev.gna.wbpanel.ui

import androidx.compose.runtime.MutableState
import dev.gna.wbpanel.hosting.Stack
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Перезагрузка сохранённого php.ini в редактор: ждёт окончания
 * фоновой задачи, перечитывает файл через [PhpIniCustomLoader]
 * и сбрасывает исходное значение и черновик на прочитанное.
 */
class PhpIniReload(
    private val initialState: MutableState<String?>,
    private val textState: MutableState<String>,
) {
    suspend fun execute() {
        // Polls every 200 ms, with no timeout, until no background task is marked busy.
        while (Stack.state.value.busy != null) {
            delay(200)
        }
        val cur = withContext(Dispatchers.IO) {
            PhpIniCustomLoader().load()
        }
        // Initial value and draft get the same text, leaving no pending edit.
        initialState.value = cur
        textState.value = cur
    }
}
