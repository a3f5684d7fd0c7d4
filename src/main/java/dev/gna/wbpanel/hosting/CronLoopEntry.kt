/*
 * Exposes Stack's cron loop as a top-level suspending entry point.
 */
package dev.gna.wbpanel.hosting

suspend fun cronLoopEntry() = Stack.cronLoop()
