package dev.gna.wbpanel.service

import android.app.AlarmManager
import android.app.AppOpsManager
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Process
import android.os.SystemClock
import android.provider.Settings as SystemSettings
import dev.gna.wbpanel.Settings

/** What keeps the server alive on phones that kill background apps. */
object KeepAlive {
    private const val ACTION = "dev.gna.wbpanel.KEEPALIVE"
    private const val INTERVAL = 15 * 60_000L

    // MIUI's own app-op for "autostart".
    private const val OP_MIUI_AUTOSTART = 10008

    fun isXiaomi(): Boolean =
        listOf("xiaomi", "redmi", "poco").any { Build.MANUFACTURER.equals(it, ignoreCase = true) }

    /** Whether MIUI lets the app start by itself; null when that can't be read. */
    fun miuiAutostart(ctx: Context): Boolean? = runCatching {
        val ops = ctx.getSystemService(AppOpsManager::class.java)
        val check = AppOpsManager::class.java.getMethod(
            "checkOpNoThrow", Int::class.java, Int::class.java, String::class.java)
        check.invoke(ops, OP_MIUI_AUTOSTART, Process.myUid(), ctx.packageName) == AppOpsManager.MODE_ALLOWED
    }.getOrNull()

    /** Schedules the periodic KEEPALIVE broadcast to BootReceiver while autostart is on, or cancels it. */
    fun reapply(ctx: Context) {
        val alarms = ctx.getSystemService(AlarmManager::class.java)!!
        val tick = PendingIntent.getBroadcast(ctx, 0,
            Intent(ACTION).setClass(ctx, BootReceiver::class.java), PendingIntent.FLAG_IMMUTABLE)
        if (Settings.autostart(ctx)) alarms.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
            SystemClock.elapsedRealtime() + INTERVAL, INTERVAL, tick)
        else alarms.cancel(tick)
    }

    /** Asks to be left out of battery optimisation, or opens the list where the user can do it. */
    fun requestExemptionOrSettings(ctx: Context) {
        val ask = Intent(SystemSettings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:${ctx.packageName}"))
        open(ctx, ask, Intent(SystemSettings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS))
    }

    fun openMiuiAutostart(ctx: Context) {
        val miui = Intent().setComponent(ComponentName("com.miui.securitycenter",
            "com.miui.permcenter.autostart.AutoStartManagementActivity"))
        open(ctx, miui, Intent(SystemSettings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:${ctx.packageName}")))
    }

    private fun open(ctx: Context, intent: Intent, fallback: Intent) {
        runCatching { ctx.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
            .onFailure { ctx.startActivity(fallback.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
    }
}
