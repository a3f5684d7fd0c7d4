/*
 * Builds the body of a new-site dialog by binding text fields, a server picker and PHP/WordPress
 * switches to MutableState holders that the caller owns. Input is normalized as it is typed, so
 * the caller reads values that are already cleaned. The WordPress state ties the controls
 * together: it disables app servers, shows PHP as locked on, and may switch the server. On iOS
 * mobile the layout stops after the server picker.
 */
package dev.gna.wbpanel.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.sp
import dev.gna.wbpanel.R
import dev.gna.wbpanel.hosting.ServerType
import dev.gna.wbpanel.hosting.Stack
import androidx.compose.runtime.State

@Composable
internal fun ColumnScope.NewSiteDialogContent(
  available: Stack.State,
  mobileIOS: Boolean,
  name: MutableState<String>, port: MutableState<String>, folder: MutableState<String>,
  server: MutableState<ServerType>, wordpress: MutableState<Boolean>, error: MutableState<String?>,
  php: MutableState<Boolean>,
) {
  // Lowercased and trimmed on every edit, so "My.Site " is stored as "my.site".
  Field(
    name.value, { name.value = it.lowercase().trim() },
    stringResource(R.string.name_or_domain)
  )
  // Only digits are kept, and at most five of them; typing "8a0801" stores "80801".
  Field(
    port.value, { port.value = it.filter(Char::isDigit).take(5) },
    stringResource(R.string.port),
    numeric = true, hint = stringResource(R.string.port)
  )
  // When the folder is empty, the label shows the current name, or the "same as name" text if the
  // name is also empty.
  Field(
    folder.value, { folder.value = it.trim() },
    name.value.ifEmpty { stringResource(R.string.folder_same_as_name) },
    hint = stringResource(R.string.folder)
  )
  Caption(stringResource(R.string.web_server))
  // App servers can't be picked while WordPress is selected
  Segmented(
    ServerType.entries, server.value, { it.label },
    enabled = { it in available.available && !(wordpress.value && it.app) }
  ) { server.value = it }
  // This early return skips the path preview and both switches, so php and wordpress keep the
  // values the caller passed in.
  if (mobileIOS) {
    Text(
      stringResource(R.string.new_site_app_hint),
      color = ios.secondary, fontSize = 13.sp, lineHeight = 17.sp
    )
    error.value?.let { Text(it, color = ios.red, fontSize = 14.sp) }
    return
  }
  // The path preview uses the folder, then the name, then "…"; with an empty folder and the name
  // "blog" it shows sitesPath()/blog.
  Text(
    stringResource(R.string.new_site_home_hint, "${Stack.sitesPath()}/${folder.value.ifEmpty { name.value.ifEmpty { "…" } }}"),
    color = ios.secondary, fontSize = 13.sp, lineHeight = 17.sp
  )
  // PHP toggle; forced on and locked while WordPress is selected
  Row(
    Modifier.clickable(enabled = !wordpress.value) { php.value = !php.value },
    verticalAlignment = Alignment.CenterVertically
  ) {
    Text("PHP", color = ios.label, fontSize = 15.sp, modifier = Modifier.weight(1f))
    // The switch shows on while WordPress is on, but php.value itself is left unchanged, so the
    // caller sees the user's own choice.
    IosSwitch(
      php.value || wordpress.value,
      { php.value = it }, stringResource(R.string.php_switch), enabled = !wordpress.value
    )
  }
  // Turning WordPress on moves to the first available of LiteSpeed / nginx
  val setWordpress: (Boolean) -> Unit = { on ->
    wordpress.value = on
    if (on) {
      // If neither server is available, the current server is kept; turning WordPress off never
      // changes the server.
      server.value = listOf(ServerType.LITESPEED, ServerType.NGINX)
        .firstOrNull { it in available.available } ?: server.value
    }
  }
  // The row and the switch both go through setWordpress, so the server adjustment happens
  // whichever one is tapped.
  Row(
    Modifier.clickable(enabled = available.running) { setWordpress(!wordpress.value) },
    verticalAlignment = Alignment.CenterVertically
  ) {
    Text(
      stringResource(R.string.install_wordpress), color = ios.label, fontSize = 15.sp,
      modifier = Modifier.weight(1f)
    )
    IosSwitch(
      wordpress.value, { setWordpress(it) }, stringResource(R.string.wordpress_switch), enabled = available.running
    )
  }
  if (!available.running)
    Text(
      stringResource(R.string.new_site_wp_needs_server),
      color = ios.secondary, fontSize = 13.sp, lineHeight = 17.sp
    )
  else if (wordpress.value) {
    Text(
      stringResource(R.string.new_site_wp_hint),
      color = ios.secondary, fontSize = 13.sp, lineHeight = 17.sp
    )
    // This line is green only while LiteSpeed is the chosen server.
    Text(
      stringResource(R.string.wp_recommended),
      color = if (server.value == ServerType.LITESPEED) ios.green else ios.secondary, fontSize = 13.sp,
      lineHeight = 17.sp
    )
  }
  // The error appears last here, just as in the iOS branch.
  error.value?.let { Text(it, color = ios.red, fontSize = 14.sp) }
}
