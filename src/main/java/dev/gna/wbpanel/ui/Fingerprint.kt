/*
 * Gates actions behind a system biometric prompt that also accepts the device credential. guard
 * checks the user's fingerprint setting and available(), then either calls ask or runs the action
 * at once. ask builds a BiometricPrompt whose options depend on the API level, and skips the
 * prompt entirely below Q. Success runs the callback on the main executor; on an error the
 * callback never runs, and only non-cancel errors show a toast.
 */
package dev.gna.wbpanel.ui

import android.content.Context
import android.hardware.biometrics.BiometricManager
import android.hardware.biometrics.BiometricManager.Authenticators.BIOMETRIC_WEAK
import android.hardware.biometrics.BiometricManager.Authenticators.DEVICE_CREDENTIAL
import android.hardware.biometrics.BiometricPrompt
import android.os.Build
import android.os.CancellationSignal
import android.widget.Toast

import dev.gna.wbpanel.R
import dev.gna.wbpanel.Settings
import dev.gna.wbpanel.tr

object Fingerprint {
    fun available(ctx: Context): Boolean {
        return when {
            // On R and later only weak-class biometrics count; a missing BiometricManager gives
            // null, which is not SUCCESS, so the result is false.
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ->
                ctx.getSystemService(BiometricManager::class.java)
                    ?.canAuthenticate(BIOMETRIC_WEAK) == BiometricManager.BIOMETRIC_SUCCESS
            // Q has only the parameterless canAuthenticate, and below Q this always reports false.
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ->
                ctx.getSystemService(BiometricManager::class.java)
                    ?.canAuthenticate() == BiometricManager.BIOMETRIC_SUCCESS
            else -> false
        }
    }

    /** Runs [action] behind a biometric prompt when the fingerprint setting is on and
     *  biometrics are available; otherwise runs it directly. */
    fun guard(ctx: Context, reason: String, action: () -> Unit) {
        if (Settings.fingerprint(ctx) && available(ctx)) ask(ctx, reason, action) else action()
    }

    fun ask(ctx: Context, reason: String, onSuccess: () -> Unit) {
        // ask is public and may be called without guard, so below Q it runs onSuccess with no
        // prompt at all.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            onSuccess()
            return
        }
        val b = BiometricPrompt.Builder(ctx)
            .setTitle(tr(R.string.fingerprint_title))
            .setSubtitle(reason)
        // Both branches allow the device credential, so a PIN or pattern can stand in for a
        // fingerprint.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            b.setAllowedAuthenticators(BIOMETRIC_WEAK or DEVICE_CREDENTIAL)
        } else {
            @Suppress("DEPRECATION")
            b.setDeviceCredentialAllowed(true)
        }
        // The CancellationSignal is not kept, so this code cannot dismiss the prompt itself.
        b.build().authenticate(
            CancellationSignal(),
            ctx.mainExecutor,
            object : BiometricPrompt.AuthenticationCallback() {
                override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                    onSuccess()
                }

                // Cancellations by the user or the system stay silent; other errors show the
                // system message; onSuccess is not called in either case.
                override fun onAuthenticationError(code: Int, msg: CharSequence) {
                    if (code != BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED &&
                        code != BiometricPrompt.BIOMETRIC_ERROR_CANCELED) {
                        Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show()
                    }
                }
            }
        )
    }
}
