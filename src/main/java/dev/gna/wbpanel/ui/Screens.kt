/*
 * Holds the root Compose navigation: the current Screen lives in saveable state, a string Saver
 * encodes parameterised screens as pipe-separated fields, and slide animations pick their
 * direction from each screen's depth. App collects Stack.state, remembers the Screen through
 * ScreenSaver, and passes both, plus a goBack callback, to screenContent for whichever screen
 * AnimatedContent is showing. The same goBack serves the system back button, which is disabled on
 * Home. Lookup tables for service labels, cron presets and server chip colours also sit here.
 */
package dev.gna.wbpanel.ui

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import dev.gna.wbpanel.R
import dev.gna.wbpanel.hosting.ServerType
import dev.gna.wbpanel.hosting.Stack
import dev.gna.wbpanel.tr
import dev.gna.wbpanel.hosting.DbEngine
import kotlin.Pair

/**
 * Persistencia de la navegación: guarda la pantalla en curso como texto y la
 * reconstruye al restaurar.
 */
private val ScreenSaver: Saver<Screen, String> = Saver(
    save = { s -> when (s) {
        is Screen.Sites -> "sites|${s.create}"
        is Screen.SiteDetail -> "site|${s.name}"
        is Screen.Databases -> "dbs|${s.create}"
        is Screen.DatabaseDetail -> "db|${s.engine.name}|${s.name}"
        is Screen.Files -> "files|${s.site}"
        else -> s.toString()   // pantallas simples: el nombre es su clave
    } },
    restore = { v ->
        val p = v.split('|', limit = 3)
        when (p[0]) {
            "sites" -> Screen.Sites(false)
            "site" -> Screen.SiteDetail(p[1])
            "dbs" -> Screen.Databases(false)
            "db" -> Screen.DatabaseDetail(p[2], runCatching { dev.gna.wbpanel.hosting.DbEngine.valueOf(p[1]) }.getOrDefault(dev.gna.wbpanel.hosting.DbEngine.MARIADB))
            "files" -> Screen.Files(p[1])
            else -> SIMPLE_SCREENS.firstOrNull { it.toString() == v } ?: Screen.Home
        }
    }
)

/** Pantallas sin parámetros: su `toString()` es su clave. */
private val SIMPLE_SCREENS = listOf(
    Screen.Home, Screen.WordPress, Screen.Tunnel, Screen.Cron, Screen.Services,
    Screen.PhpIni, Screen.Backups, Screen.Mail, Screen.Traffic,
    Screen.Log, Screen.Preferences, Screen.Licenses,
)

/** Servicios gestionables. */
val SERVICES = listOf("mariadb", "php", "nginx", "apache", "litespeed", "mail", "cloudflared", "sftp")

/** Presets de cron: (resId de etiqueta, expresión). */
val CRON_PRESETS: List<Pair<Int, String>> = listOf(
    R.string.cron_preset_5min to "*/5 * * * *",
    R.string.cron_preset_hourly to "0 * * * *",
    R.string.cron_preset_daily to "0 3 * * *",
    R.string.cron_preset_other to "",
)

/** Profundidad de cada pantalla; decide la dirección de la animación. */
private fun depth(s: Screen): Int = when (s) {
    // For example, going from Files (3) back to SiteDetail (2) gives forward false, so the new
    // screen slides in from the left by a third of the width while the old one leaves to the
    // right. Equal depths count as forward.
    Screen.Home -> 0
    is Screen.SiteDetail, is Screen.DatabaseDetail, Screen.Licenses -> 2
    is Screen.Files -> 3
    else -> 1
}

/**
 * Maps a key from SERVICES to its display label; sftp passes 2223 as a format argument to its
 * string resource, and unknown keys are returned unchanged.
 */
internal fun serviceName(name: String): String = when (name) {
    "php" -> "PHP-FPM"
    "apache" -> "Apache"
    "litespeed" -> "OpenLiteSpeed"
    "mariadb" -> "MariaDB"
    "cloudflared" -> tr(R.string.cloudflare_tunnel)
    "mail" -> tr(R.string.service_mail)
    "sftp" -> tr(R.string.service_sftp, 2223)
    else -> name
}

/** Color del chip de tipo de servidor. */
@Composable internal fun serverColor(type: ServerType): Color = when (type) {
    // The when has no else branch, so each new ServerType constant needs its own colour here
    // before the code compiles.
    ServerType.NGINX -> ios.nginx
    ServerType.APACHE -> ios.apache
    ServerType.LITESPEED -> ios.litespeed
    ServerType.NODE -> ios.node
    ServerType.PYTHON -> ios.python
}

/** App raíz: gestiona la navegación entre las distintas "pantallas" con estado. */
@Composable
fun App(value: Int) {
    // Changes to Stack.state recompose the screens, which all receive nav.
    val nav = Stack.state.collectAsState()
    // The Screen is stored as a string through ScreenSaver, so it survives recreation. On restore,
    // Sites and Databases come back with create set to false, and an unknown DbEngine name falls
    // back to MARIADB.
    val screenState = rememberSaveable(stateSaver = ScreenSaver) { mutableStateOf<Screen>(Screen.Home) }
    var screen by screenState
    // Each screen maps to a fixed parent rather than to a history entry: Files returns to the
    // detail of its own site, and both detail screens return to their lists.
    val goBack = { screen = when (val s = screen) {
        is Screen.Files -> Screen.SiteDetail(s.site)
        is Screen.SiteDetail -> Screen.Sites()
        is Screen.DatabaseDetail -> Screen.Databases()
        // Licenses is reached from Preferences, so back returns there instead of Home.
        Screen.Licenses -> Screen.Preferences
        else -> Screen.Home
    } }
    // On Home the handler is off, so system back goes to the activity's default handling.
    BackHandler(enabled = screen != Screen.Home, onBack = goBack)
    PairingDialog()
    // safeDrawing insets pad the content away from system bars and cutouts, while the ios.bg
    // background fills the whole window.
    Box(Modifier.fillMaxSize().background(ios.bg).windowInsetsPadding(WindowInsets.safeDrawing)) {
        // AnimatedContent may compose the old and the new screen together during a transition,
        // which is why screenContent receives current rather than reading screen.
        AnimatedContent(
            targetState = screen,
            transitionSpec = {
                val forward = depth(targetState) >= depth(initialState)
                (slideInHorizontally { if (forward) it else -it / 3 } + fadeIn()) togetherWith
                    (slideOutHorizontally { if (forward) -it / 3 else it } + fadeOut())
            },
            label = "navegación",
        ) { current ->
            screenContent(value, screenState, goBack, nav, current)
        }
    }
}
