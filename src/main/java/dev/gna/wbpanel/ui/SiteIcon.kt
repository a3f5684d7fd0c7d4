/*
 * Shows a site's favicon inside a rounded, bordered card, or the caller's fallback content when no
 * icon is available. The cached icon is shown at once, and the loaded one replaces it when loading
 * finishes.
 */
package dev.gna.wbpanel.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import dev.gna.wbpanel.hosting.Site

/**
 * The favicon of [site], starting from the cached one and replaced once it has been loaded,
 * or [fallback] while there is none.
 */
@Composable
fun SiteIcon(site: Site, fallback: @Composable () -> Unit, size: Dp = 32.dp) {
    val context = LocalContext.current
    // The cached icon is the starting value, and loading restarts only when the site's id or port
    // changes. A null result from loading clears the icon and brings back the fallback.
    val icon = produceState(Favicons.cached(context, site), site.id, site.port) {
        value = Favicons.load(context, site)
    }.value

    if (icon == null) fallback() else {
        val shape = RoundedCornerShape(radius)
        Box(
            Modifier
                .size(size)
                .clip(shape)
                .background(ios.card)
                .border(1.dp, ios.separator, shape)
                .padding(4.dp),
            contentAlignment = Alignment.Center,
        ) {
            // The padding takes 4dp from each side, so the image is 8dp smaller than the card: a
            // 32dp card holds a 24dp image.
            Image(icon, contentDescription = null, modifier = Modifier.size(size - 8.dp), contentScale = ContentScale.Fit)
        }
    }
}
