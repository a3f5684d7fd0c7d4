package dev.gna.wbpanel.ui

import dev.gna.wbpanel.hosting.Stack

/**
 * Загрузчик пользовательского php.ini для редактора.
 */
class PhpIniCustomLoader {
    /**
     * Suspends; PhpIniReload calls it on Dispatchers.IO, off the main thread.
     */
    suspend fun load(): String = Stack.phpIniCustom()
}
