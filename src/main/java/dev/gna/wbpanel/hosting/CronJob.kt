/*
 * Holds one scheduled command with its enabled flag, and passes schedule checks to
 * CronSchedule.valid.
 */
package dev.gna.wbpanel.hosting

data class CronJob(val id: String, val schedule: String, val command: String, val enabled: Boolean) {
    companion object {
        fun validSchedule(schedule: String): Boolean = CronSchedule.valid(schedule)
    }
}
