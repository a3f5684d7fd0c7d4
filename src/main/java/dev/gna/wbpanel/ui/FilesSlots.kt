/*
 * Holds two composable slot lambdas, an empty-folder cell for column slots and a Cancel label for
 * row slots, each created once and shared.
 */
package dev.gna.wbpanel.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.sp

import dev.gna.wbpanel.R

internal object FilesSlots {
  @JvmField
  val folderEmptyCell: @Composable ColumnScope.() -> Unit = @Composable {
    Cell(stringResource(R.string.folder_empty), chevron = false)
  }

  @JvmField
  val cancelLabel: @Composable RowScope.() -> Unit = @Composable {
    // Cancel label for a row slot, in secondary colour at 15 sp.
    Text(stringResource(R.string.cancel), color = ios.secondary, fontSize = 15.sp)
  }
}
