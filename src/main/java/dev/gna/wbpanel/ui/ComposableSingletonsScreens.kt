package dev.gna.wbpanel.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.sp

import dev.gna.wbpanel.R
import dev.gna.wbpanel.hosting.Stack

@Suppress("ktlint:standard:function-naming")
internal object ComposableSingletonsScreens {
  /** Site files dialog body: home label, the sites path and a hint. */
  @JvmField
  val lambda_1: @Composable ColumnScope.() -> Unit = @Composable {
    Text(stringResource(R.string.site_files_home), color = ios.label)
    // Stack.sitesPath() is read again on each composition. It is shown in monospace at 13 sp.
    Text(Stack.sitesPath(), color = ios.label, fontFamily = mono, fontSize = 13.sp)
    Text(stringResource(R.string.site_files_hint), color = ios.secondary, fontSize = 14.sp)
  }

  @JvmField
  val lambda_10: @Composable () -> Unit = {
    IconBadge(Glyph.DATABASE, ios.orange)
  }

  @JvmField
  val lambda_11: @Composable () -> Unit = {
    IconBadge(Glyph.APP, ios.blue)
  }

  /**
   * Identical to lambda_11.
   */
  @JvmField
  val lambda_12: @Composable () -> Unit = {
    IconBadge(Glyph.APP, ios.blue)
  }

  /**
   * The LOCK badges differ only in colour: blue here, then orange and green.
   */
  @JvmField
  val lambda_13: @Composable () -> Unit = {
    IconBadge(Glyph.LOCK, ios.blue)
  }

  @JvmField
  val lambda_14: @Composable () -> Unit = {
    IconBadge(Glyph.LOCK, ios.orange)
  }

  @JvmField
  val lambda_15: @Composable () -> Unit = {
    IconBadge(Glyph.LOCK, ios.green)
  }

  /**
   * State cells here pass chevron = false, so none shows a chevron.
   */
  @JvmField
  val lambda_16: @Composable ColumnScope.() -> Unit = @Composable {
    Cell(stringResource(R.string.sites_need_engine), chevron = false)
  }

  @JvmField
  val lambda_17: @Composable ColumnScope.() -> Unit = @Composable {
    Cell(stringResource(R.string.sites_empty), chevron = false)
  }

  @JvmField
  val lambda_18: @Composable ColumnScope.() -> Unit = @Composable {
    Cell(stringResource(R.string.site_gone), chevron = false)
  }

  /** Placeholder shown when there are no cron jobs. */
  @JvmField
  val lambda_19: @Composable ColumnScope.() -> Unit = @Composable {
    Cell(stringResource(R.string.cron_empty), chevron = false)
  }

  @JvmField
  val lambda_2: @Composable ColumnScope.() -> Unit = @Composable {
    Text(
      stringResource(R.string.pairing_invalid_body),
      color = ios.label
    )
  }

  /** Body text of the tunnel removal confirmation dialog. */
  @JvmField
  val lambda_20: @Composable ColumnScope.() -> Unit = @Composable {
    Text(
      stringResource(R.string.tunnel_remove_body),
      color = ios.label
    )
  }

  /** "Connected" status pill for the tunnel. */
  @JvmField
  val lambda_21: @Composable () -> Unit = @Composable {
    // up is fixed to true, so this pill only shows the connected state.
    StatusPill(stringResource(R.string.tunnel_connected), up = true)
  }

  /**
   * Same glyph as lambda_5, which is teal instead of orange.
   */
  @JvmField
  val lambda_3: @Composable () -> Unit = {
    IconBadge(Glyph.FOLDER, ios.orange)
  }

  @JvmField
  val lambda_4: @Composable () -> Unit = {
    IconBadge(Glyph.QR, ios.blue)
  }

  @JvmField
  val lambda_5: @Composable () -> Unit = {
    IconBadge(Glyph.FOLDER, ios.teal)
  }

  @JvmField
  val lambda_6: @Composable ColumnScope.() -> Unit = @Composable {
    Cell(stringResource(R.string.databases_need_server), chevron = false)
  }

  @JvmField
  val lambda_7: @Composable ColumnScope.() -> Unit = @Composable {
    Cell(stringResource(R.string.databases_empty), chevron = false)
  }
}
