/*
 * Picks the composable for the current Screen value and supplies a shared page layout for screen
 * bodies. Each branch of screenContent passes the value from appStack(stack) and the host's back
 * callback to its screen. Forward moves go through navigate with the shared `current` state and a
 * new Screen. Page gives each body a scrolling, centred column of capped width.
 */
package dev.gna.wbpanel.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import dev.gna.wbpanel.hosting.Stack
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.LaunchedEffect

// Shows the composable that belongs to the current screen.
@Composable
internal fun AnimatedContentScope.screenContent(
    currentThemeMode: Int,
    current: MutableState<Screen>,
    onBackRequestedHost: () -> Unit,
    stack: State<Stack.State>,
    currentScreen: Screen,
) {
    // Branches using `is` match screens that carry arguments (create, name, site, engine) and pass
    // them on; the others compare against single screen values.
    when (currentScreen) {
        // Home can send the user to any screen it chooses, so its callback forwards that screen to
        // navigate unchanged.
        Screen.Home -> Home(appStack(stack), currentThemeMode) { screen ->
            navigate(current, screen)
        }

        is Screen.Sites -> SitesScreen(
            appStack(stack),
            currentScreen.create,
            onBackRequestedHost,
        ) { navigate(current, Screen.SiteDetail(it)) }

        is Screen.SiteDetail -> SiteDetailScreen(
            appStack(stack),
            currentScreen.name,
            onBackRequestedHost,
            { navigate(current, Screen.Backups) },
            { navigate(current, Screen.Files(currentScreen.name)) },
        )

        is Screen.Files -> {
            // Find the site the file browser was opened for; go back if it no longer exists.
			appStack(stack).sites.firstOrNull { it.name == currentScreen.site }
					?.let {
						// With no site of that name, LaunchedEffect keyed on currentScreen runs
						// the back callback once for this screen value instead of on every
						// recomposition.
						FilesScreen(it, onBackRequestedHost)
                    } ?: LaunchedEffect(currentScreen) { onBackRequestedHost() }
        }

        is Screen.Databases -> DatabasesScreen(
            appStack(stack),
            currentScreen.create,
            onBackRequestedHost,
        ) { info ->
            navigate(current, Screen.DatabaseDetail(info.name, info.engine))
        }

        is Screen.DatabaseDetail -> DatabaseDetailScreen(
            appStack(stack),
            currentScreen.name,
            currentScreen.engine,
            onBackRequestedHost,
        )

        // These screens get only the stack and the back callback, so none of them can move forward
        // to another screen from here.
        Screen.WordPress -> WordPressScreen(appStack(stack), onBackRequestedHost)
        Screen.Tunnel -> TunnelScreen(appStack(stack), onBackRequestedHost)
        Screen.Cron -> CronScreen(appStack(stack), onBackRequestedHost)
        Screen.Services -> ServicesScreen(appStack(stack), onBackRequestedHost)
        Screen.PhpIni -> PhpIniScreen(appStack(stack), onBackRequestedHost)
        Screen.Backups -> BackupsScreen(appStack(stack), onBackRequestedHost)
        Screen.Mail -> MailScreen(appStack(stack), onBackRequestedHost)
        Screen.Traffic -> TrafficScreen(appStack(stack), onBackRequestedHost)
        Screen.Log -> LogScreen(appStack(stack), onBackRequestedHost)

        // Licenses is reached only from this callback.
        Screen.Preferences -> PreferencesScreen(
            appStack(stack),
            currentThemeMode,
            onBackRequestedHost,
        ) { navigate(current, Screen.Licenses) }

        // Licenses gets no stack and only needs the back callback.
        Screen.Licenses -> LicensesScreen(onBackRequestedHost)
    }
}

@Composable
fun Page(content: @Composable ColumnScope.() -> Unit) {
	// The order of modifiers matters: the whole area scrolls, wrapContentWidth centres the column,
	// widthIn caps it at 560dp, and the 16dp side padding is inside that cap, so content is at
	// most 528dp wide.
	return Column(
		Modifier.fillMaxSize()
				.verticalScroll(rememberScrollState())
				.wrapContentWidth(Alignment.CenterHorizontally)
				.widthIn(max = 560.dp)
				.padding(horizontal = 16.dp)
				.padding(top = 16.dp, bottom = 32.dp),
		verticalArrangement = Arrangement.spacedBy(28.dp),
		horizontalAlignment = Alignment.Start
	) {
		// Content runs in ColumnScope, so each child is spaced 28dp from the next and can use
		// column-only modifiers.
		content()
	}
}
