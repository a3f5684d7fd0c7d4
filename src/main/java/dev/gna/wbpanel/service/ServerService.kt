package dev.gna.wbpanel.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import dev.gna.wbpanel.R
import dev.gna.wbpanel.Settings
import dev.gna.wbpanel.hosting.Stack
import dev.gna.wbpanel.tr
import dev.gna.wbpanel.webadmin.WebAdmin
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** Keeps the process in the foreground while the server or the web admin is wanted, and holds the
 *  one web admin of the app. */
class ServerService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // At boot, or when Android restarts the service, this process may not have set up the stack yet.
        Stack.init(this)
        startForeground(NOTIFICATION, notification(this))
        val wanted = Settings.serverWanted(this)
        if (wanted && !Stack.state.value.running) Stack.start()
        if (!wanted && !Settings.webAdmin(this)) stopSelf()
        return START_STICKY
    }

    companion object {
        private const val NOTIFICATION = 1
        private const val CHANNEL = "server"

        /** A pairing id from a scanned code or a panelhost:// link, waiting for the phone's answer. */
        val pairRequest = MutableStateFlow<String?>(null)
        private val web = MutableStateFlow(false)
        val webRunning: StateFlow<Boolean> = web
        private var admin: WebAdmin? = null

        /** Brings back what the settings ask for: at launch, at boot, after an update, on keepalive. */
        fun restore(ctx: Context) {
            Stack.init(ctx)
            if (Settings.serverWanted(ctx) || Settings.webAdmin(ctx)) keepRunning(ctx)
            applyWebAdmin(ctx, Settings.webAdmin(ctx))
            KeepAlive.reapply(ctx)
        }

        fun start(ctx: Context) {
            Settings.setServerWanted(ctx, true)
            keepRunning(ctx)
        }

        fun stop(ctx: Context) {
            Settings.setServerWanted(ctx, false)
            Stack.stop()
            if (!Settings.webAdmin(ctx)) ctx.stopService(Intent(ctx, ServerService::class.java))
        }

        fun setWebAdmin(ctx: Context, on: Boolean) {
            Settings.setWebAdmin(ctx, on)
            if (on) keepRunning(ctx)
            applyWebAdmin(ctx, on)
        }

        /** A new password; browsers that logged in with the old one must log in again. */
        fun regenerateWebPassword(ctx: Context): String =
            Settings.regenerateWebPassword(ctx).also { admin?.logoutAll() }

        fun pendingPairing(id: String): String? = admin?.pendingPairing(id)

        fun approvePairing(id: String): Boolean = admin?.approvePairing(id) ?: false

        @Synchronized
        private fun applyWebAdmin(ctx: Context, on: Boolean) {
            if (on) (admin ?: WebAdmin(ctx.applicationContext).also { admin = it }).start()
            else admin?.stop()
            web.value = admin?.running == true
        }

        private fun keepRunning(ctx: Context) =
            ctx.startForegroundService(Intent(ctx, ServerService::class.java))

        private fun notification(ctx: Context): Notification {
            val nm = ctx.getSystemService(NotificationManager::class.java)!!
            nm.createNotificationChannel(
                NotificationChannel(CHANNEL, tr(R.string.notif_title), NotificationManager.IMPORTANCE_LOW))
            val state = Stack.state.value
            val text = when {
                state.running -> tr(R.string.notif_sites, state.sites.count { !it.stopped })
                web.value -> tr(R.string.notif_web, WebAdmin.PORT)
                else -> tr(R.string.notif_idle)
            }
            val open = PendingIntent.getActivity(ctx, 0, ctx.packageManager.getLaunchIntentForPackage(ctx.packageName),
                PendingIntent.FLAG_IMMUTABLE)
            return Notification.Builder(ctx, CHANNEL)
                .setSmallIcon(R.drawable.ic_stat)
                .setContentTitle(tr(R.string.notif_title))
                .setContentText(text)
                .setSubText(tr(R.string.notif_text))
                .setContentIntent(open)
                .setOngoing(true)
                .build()
        }
    }
}
