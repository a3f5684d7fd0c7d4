/*
 * Routes system broadcasts to ServerService: boot and quick-boot events call start when
 * Settings.autostart is true and restore otherwise, while package replacement and the keepalive
 * action call restore.
 */
package dev.gna.wbpanel.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import dev.gna.wbpanel.Settings

class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // An intent without an action returns immediately, and actions not listed below are
        // ignored.
        when (intent.action ?: return) {
            Intent.ACTION_BOOT_COMPLETED,
            ACTION_QUICKBOOT, ACTION_QUICKBOOT_HTC -> {
                if (Settings.autostart(context)) ServerService.start(context)
                else ServerService.restore(context)
            }
            Intent.ACTION_MY_PACKAGE_REPLACED -> ServerService.restore(context)
            // Periodic keepalive broadcast
            "dev.gna.wbpanel.KEEPALIVE" -> ServerService.restore(context)
        }
    }

    private companion object {
        /**
         * Quick-boot power-on actions are matched by these literal strings and handled like the
         * standard boot action.
         */
        private const val ACTION_QUICKBOOT = "android.intent.action.QUICKBOOT_POWERON"
        private const val ACTION_QUICKBOOT_HTC = "com.htc.intent.action.QUICKBOOT_POWERON"
    }
}
