/*
 * Exposes one composable lambda, held as a JVM field, that renders the mail addon's status cell.
 */
package dev.gna.wbpanel.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import dev.gna.wbpanel.R

/** Cell shown when the mail addon is missing. */
internal object MailUiSlots {
  @JvmField
  val mailAddonMissingCell: @Composable ColumnScope.() -> Unit = @Composable {
    // addon_missing is a format string, so its single argument is passed explicitly here.
    Cell(
      stringResource(R.string.addon_mail),
      subtitle = stringResource(R.string.addon_missing, ""),
      chevron = false
    )
  }
}
