package dev.gna.wbpanel.ui

import dev.gna.wbpanel.hosting.Stack

/**
 * Загрузчик лога приложения по имени.
 */
class AppLogLoader(private val name: String) {
    /**
     * Fetches anew on every call; this loader caches nothing.
     */
    suspend fun load(): String = Stack.appLog(name)
}
