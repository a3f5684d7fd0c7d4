/*
 * Sets where backups are stored, after checking the value against BackupStore.PLACES.
 */
package dev.gna.wbpanel.webadmin

import dev.gna.wbpanel.hosting.BackupStore
import dev.gna.wbpanel.hosting.Stack

import io.ktor.server.application.ApplicationCall

suspend fun WebAdmin.setBackupPlace(call: ApplicationCall) {
    val place = body(call).optString("place")
    // A rejected value throws here, before Stack is changed.
    require(place in BackupStore.PLACES) { "place: both | device | sd" }
    Stack.setBackupPlace(place)
    ok(call)
}
