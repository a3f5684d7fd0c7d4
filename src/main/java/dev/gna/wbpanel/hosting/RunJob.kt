package dev.gna.wbpanel.hosting

import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.withLock

/**
 * Jobs run one at a time under Stack.mutex; exceptions become warnings, while Errors propagate
 * after cleanup.
 */
suspend fun runJob(label: String, block: () -> Unit) = Stack.mutex.withLock {
  Stack.state.update {
    it.copy(
      busy = label,
    )
  }
  try {
    block()
  } catch (e: Exception) {
    Stack.warn("$label: ${e.message ?: e.javaClass.simpleName}")
  } finally {
    // Clear `busy` and re-read live state whether the job succeeded, failed or threw an Error.
    Stack.state.update {
      it.copy(
        busy = null,
      )
    }
    Stack.refresh()
  }
}
