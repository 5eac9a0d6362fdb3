/*
 * Holds the labels for the guided sky placement buttons as composable lambdas stored once in this
 * object, so each property hands out the same lambda instance every time it is read. Each property
 * wraps one private composable that emits a single Text with a fixed string.
 */
package com.taldarix.nightfront.ui.sky

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object GuidedPlacementComposables {
  /**
   * Properties without a receiver fit plain content slots. The RowScope ones below only fit slots
   * whose content runs inside a row scope.
   */
  val lockScaleButtonLambda: @Composable () -> Unit = { LockScaleButtonContent() }
  val moveButtonLambda: @Composable () -> Unit = { MoveButtonContent() }
  val pinStarsButtonLambda: @Composable () -> Unit = { PinStarsButtonContent() }
  /**
   * The RowScope receiver is needed here because RemoveLastPinButtonContent is declared as a
   * RowScope extension and can only be called inside such a scope.
   */
  val removeLastPinButtonLambda: @Composable RowScope.() -> Unit =
    { RemoveLastPinButtonContent() }
  val clearPinsButtonLambda: @Composable RowScope.() -> Unit = { ClearPinsButtonContent() }
  val centerHereButtonLambda: @Composable RowScope.() -> Unit = { CenterHereButtonContent() }
  val gaiaStarsButtonLambda: @Composable () -> Unit = { GaiaStarsButtonContent() }
  val refineButtonLambda: @Composable RowScope.() -> Unit = { RefineButtonContent() }
  val revertButtonLambda: @Composable RowScope.() -> Unit = { RevertButtonContent() }
  val useItButtonLambda: @Composable RowScope.() -> Unit = { UseItButtonContent() }
  val useScaleButtonLambda: @Composable RowScope.() -> Unit = { UseScaleButtonContent() }
  val keepMineButtonLambda: @Composable RowScope.() -> Unit = { KeepMineButtonContent() }
  val cancelButtonLambda: @Composable RowScope.() -> Unit = { CancelButtonContent() }
  val savePlacementButtonLambda: @Composable RowScope.() -> Unit =
    { SavePlacementButtonContent() }
  /**
   * Label wording lives only in these private helpers, so renaming a button means editing just its
   * Text string.
   */
  @Composable
  private fun LockScaleButtonContent() {
    Text("Lock scale")
  }

  @Composable
  private fun MoveButtonContent() {
    Text("Move")
  }

  @Composable
  private fun PinStarsButtonContent() {
    Text("Pin stars")
  }

  @Composable
  private fun RowScope.RemoveLastPinButtonContent() {
    Text("Remove last pin")
  }

  @Composable
  private fun RowScope.ClearPinsButtonContent() {
    Text("Clear pins")
  }

  @Composable
  private fun RowScope.CenterHereButtonContent() {
    Text("Center here")
  }

  @Composable
  private fun GaiaStarsButtonContent() {
    Text("Gaia stars")
  }

  @Composable
  private fun RowScope.RefineButtonContent() {
    Text("Refine (snap to survey)")
  }

  @Composable
  private fun RowScope.RevertButtonContent() {
    Text("Revert")
  }

  @Composable
  private fun RowScope.UseItButtonContent() {
    Text("Use it")
  }

  @Composable
  private fun RowScope.UseScaleButtonContent() {
    Text("Use its scale and rotation")
  }

  @Composable
  private fun RowScope.KeepMineButtonContent() {
    Text("Keep mine")
  }

  @Composable
  private fun RowScope.CancelButtonContent() {
    Text("Cancel")
  }

  /**
   * This is the same single-Text pattern as the rest. A new button needs both a helper and a
   * matching property above.
   */
  @Composable
  private fun RowScope.SavePlacementButtonContent() {
    Text("Save placement")
  }
}
