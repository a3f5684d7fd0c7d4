/*
 * Hosts the Compose UI and turns incoming intents into app actions. On creation it calls
 * Stack.init and ServerService.restore, asks for the notification permission where the platform
 * requires a request, and passes the launch intent to the pairing and spike handlers. Later
 * intents arrive through onNewIntent and go only to pairing. Each return to the foreground
 * increments resumes, the value App receives.
 */
package dev.gna.wbpanel

import android.Manifest
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.os.Build
import android.os.Bundle
import android.system.Os
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import dev.gna.wbpanel.hosting.Stack
import dev.gna.wbpanel.service.ServerService
import dev.gna.wbpanel.ui.App
import dev.gna.wbpanel.ui.IosTheme
import dev.gna.wbpanel.webadmin.WebAdmin
import java.io.File
import java.io.FileOutputStream
import kotlin.concurrent.thread

class MainActivity : ComponentActivity() {
    /** La UI lee este contador para refrescarse al volver a la app. */
    private var resumes by mutableIntStateOf(0)

    /**
     * Registered as a field initializer because an activity-result launcher must be registered
     * before the activity reaches STARTED; the result is ignored.
     */
    private val askNotifications =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { }

    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        Stack.init(this)
        ServerService.restore(this)

        // POST_NOTIFICATIONS is a runtime permission only from API 33, so older versions skip the
        // request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            askNotifications.launch(Manifest.permission.POST_NOTIFICATIONS)
        handlePairing(intent)
        runSpike(intent)

        setContent {
            IosTheme { App(resumes) }
        }
    }

    // SPIKE (solo si la app es debuggable): instala el usr/ del bundle
    // (assets/usr.tar), crea symlinks usr/bin/<comando> -> libbin_*.so y
    // ejecuta spike.sh, dejando la salida en spike.out y la marca spike.done.
    private fun runSpike(intent: Intent?) {
        // Runs only when both the action matches and the app carries the debuggable flag;
        // otherwise it returns at once.
        if (intent?.action != "com.gnapps.SPIKE") return
        // Infix calls bind tighter than !=, so this reads as (flags and FLAG_DEBUGGABLE) != 0.
        val debuggable = applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0
        if (!debuggable) return
        // Copying assets and waiting on processes would block the UI, so all of it runs on a
        // separate thread.
        thread {
            val out = File(filesDir, "spike.out")
            val done = File(filesDir, "spike.done")
            // Deleting the marker first stops a stale one from an earlier run counting as
            // completion; it is written again at the end even after an error.
            done.delete()
            try {
                val usr = File(filesDir, "usr")
                // 1) Instala el usr/ del bundle una sola vez.
                if (!File(usr, "lib").isDirectory) {
                    val tar = File(cacheDir, "usr.tar")
                    // tar needs a real file path, so the asset is copied to cache first and
                    // removed after extraction.
                    assets.open("usr.tar").use { input -> FileOutputStream(tar).use { input.copyTo(it) } }
                    ProcessBuilder("/system/bin/tar", "xf", tar.path, "-C", filesDir.path)
                        .start().waitFor()
                    tar.delete()
                }
                // 2) libbin_*.so -> symlinks ejecutables bin/<comando>.
                val bin = File(usr, "bin").apply { mkdirs() }
                val nativeDir = applicationInfo.nativeLibraryDir
                // listFiles returns null for an unreadable directory, and the safe calls make that
                // a no-op; libbin_foo.so becomes usr/bin/foo.
                File(nativeDir).listFiles()?.filter { it.name.startsWith("libbin_") }
                    ?.forEach { lib ->
                        val cmd = lib.name.removePrefix("libbin_").removeSuffix(".so")
                        val link = File(bin, cmd)
                        // Os.symlink fails if the path already exists, so old links are removed
                        // and each run relinks to the current nativeLibraryDir.
                        link.delete()
                        Os.symlink(lib.path, link.path)
                    }
                // 3) Ejecuta spike.sh contra este usr/.
                ProcessBuilder("/system/bin/sh", File(filesDir, "spike.sh").path)
                    .redirectErrorStream(true).redirectOutput(out).directory(filesDir)
                    .apply {
                        environment()["PREFIX"] = "/data/data/$packageName/files/usr"
                        // The usr/bin entry comes first, so the linked commands win over
                        // same-named ones in /system/bin.
                        environment()["PATH"] = "/data/data/$packageName/files/usr/bin:/system/bin"
                        environment()["LD_LIBRARY_PATH"] = "/data/data/$packageName/files/usr/lib"
                        environment()["HOME"] = filesDir.path
                        environment()["TMPDIR"] = cacheDir.path
                    }
                    .start().waitFor()
            } catch (e: Exception) {
                // Exceptions from extraction, linking or launching are appended after any script
                // output in the same file.
                out.appendText("\nERROR del lanzador: $e\n")
            }
            done.writeText("ok")
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handlePairing(intent)
    }

    private fun handlePairing(intent: Intent?) {
        val url = intent?.dataString ?: return
        // Intents without data or without a pairing id from WebAdmin.pairingId are ignored.
        val id = WebAdmin.pairingId(url) ?: return
        ServerService.pairRequest.value = id
    }

    override fun onResume() {
        super.onResume()
        // Changing this Compose state changes App's argument, so App recomposes after every
        // resume.
        resumes++
    }
}
