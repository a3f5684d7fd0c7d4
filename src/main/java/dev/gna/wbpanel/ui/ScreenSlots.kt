/*
 * Collects fixed composable lambdas, held as JVM fields, that callers pass as slot content; each
 * is created once, when the object is initialised. They form three groups: dialog bodies built
 * from Text, icon badges pairing a Glyph with an ios colour, and placeholder Cells for empty or
 * unavailable lists. Every Cell here passes chevron = false. A ColumnScope receiver marks the
 * lambdas that must be invoked inside a Column.
 */
package dev.gna.wbpanel.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.sp

import dev.gna.wbpanel.R
import dev.gna.wbpanel.hosting.Stack

@Suppress("ktlint:standard:function-naming")
internal object ScreenSlots {
  /** Site files dialog body: home label, the sites path and a hint. */
  @JvmField
  val siteFilesBody: @Composable ColumnScope.() -> Unit = @Composable {
    Text(stringResource(R.string.site_files_home), color = ios.label)
    // The path is read from Stack.sitesPath() on each composition and set in the mono family at 13
    // sp.
    Text(Stack.sitesPath(), color = ios.label, fontFamily = mono, fontSize = 13.sp)
    // The hint uses the secondary colour at 14 sp, smaller than the path above it.
    Text(stringResource(R.string.site_files_hint), color = ios.secondary, fontSize = 14.sp)
  }

  /**
   * Badges take no receiver, so unlike the ColumnScope cells they fit any composable slot.
   */
  @JvmField
  val databaseBadge: @Composable () -> Unit = {
    IconBadge(Glyph.DATABASE, ios.orange)
  }

  @JvmField
  val appBadge: @Composable () -> Unit = {
    IconBadge(Glyph.APP, ios.blue)
  }

  /**
   * Identical to appBadge.
   */
  @JvmField
  val appBadgeCopy: @Composable () -> Unit = {
    IconBadge(Glyph.APP, ios.blue)
  }

  /**
   * The three lock badges differ only in colour: blue, orange and green.
   */
  @JvmField
  val lockBadgeBlue: @Composable () -> Unit = {
    IconBadge(Glyph.LOCK, ios.blue)
  }

  @JvmField
  val lockBadgeOrange: @Composable () -> Unit = {
    IconBadge(Glyph.LOCK, ios.orange)
  }

  @JvmField
  val lockBadgeGreen: @Composable () -> Unit = {
    IconBadge(Glyph.LOCK, ios.green)
  }

  /**
   * Each placeholder cell shows one string resource with no subtitle.
   */
  @JvmField
  val sitesNeedEngineCell: @Composable ColumnScope.() -> Unit = @Composable {
    Cell(stringResource(R.string.sites_need_engine), chevron = false)
  }

  @JvmField
  val sitesEmptyCell: @Composable ColumnScope.() -> Unit = @Composable {
    Cell(stringResource(R.string.sites_empty), chevron = false)
  }

  @JvmField
  val siteGoneCell: @Composable ColumnScope.() -> Unit = @Composable {
    Cell(stringResource(R.string.site_gone), chevron = false)
  }

  /** Placeholder shown when there are no cron jobs. */
  @JvmField
  val cronEmptyCell: @Composable ColumnScope.() -> Unit = @Composable {
    Cell(stringResource(R.string.cron_empty), chevron = false)
  }

  /**
   * Uses the label colour, matching tunnelRemoveBody.
   */
  @JvmField
  val pairingInvalidBody: @Composable ColumnScope.() -> Unit = @Composable {
    Text(
      stringResource(R.string.pairing_invalid_body),
      color = ios.label
    )
  }

  /** Body text of the tunnel removal confirmation dialog. */
  @JvmField
  val tunnelRemoveBody: @Composable ColumnScope.() -> Unit = @Composable {
    Text(
      stringResource(R.string.tunnel_remove_body),
      color = ios.label
    )
  }

  /** "Connected" status pill for the tunnel. */
  @JvmField
  val tunnelConnectedPill: @Composable () -> Unit = @Composable {
    // up = true selects the pill's up state for the connected label.
    StatusPill(stringResource(R.string.tunnel_connected), up = true)
  }

  /**
   * Same glyph as folderBadgeTeal, which is teal instead of orange.
   */
  @JvmField
  val folderBadgeOrange: @Composable () -> Unit = {
    IconBadge(Glyph.FOLDER, ios.orange)
  }

  /**
   * Shares the blue tint with appBadge and lockBadgeBlue.
   */
  @JvmField
  val qrBadge: @Composable () -> Unit = {
    IconBadge(Glyph.QR, ios.blue)
  }

  @JvmField
  val folderBadgeTeal: @Composable () -> Unit = {
    IconBadge(Glyph.FOLDER, ios.teal)
  }

  /**
   * Same pattern as sitesNeedEngineCell, applied to the databases list.
   */
  @JvmField
  val databasesNeedServerCell: @Composable ColumnScope.() -> Unit = @Composable {
    Cell(stringResource(R.string.databases_need_server), chevron = false)
  }

  /**
   * Counterpart of sitesEmptyCell for databases.
   */
  @JvmField
  val databasesEmptyCell: @Composable ColumnScope.() -> Unit = @Composable {
    Cell(stringResource(R.string.databases_empty), chevron = false)
  }
}
