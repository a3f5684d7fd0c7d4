/*
 * Passes a job and time to Stack.runCron; a null time throws NullPointerException.
 */
package dev.gna.wbpanel.hosting

import java.time.LocalDateTime

internal fun cronTick(job: CronJob, now: LocalDateTime?) = Stack.runCron(job, now!!)
