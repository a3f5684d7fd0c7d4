/*
 * Polls every four seconds after a first wait, then refreshes and heals tunnels and apps.
 */
package dev.gna.wbpanel.hosting

import kotlinx.coroutines.delay

suspend fun watchStack() {
  delay(4_000)
  while (true) {
    // Skips the pass while stopped or while a job holds busy.
    if (Stack.state.value.running && Stack.state.value.busy == null) {
      Stack.refresh()
      Stack.healTunnels()
      Stack.healApps()
    }
    delay(4_000)
  }
}
