/*
 * Holds the editable Gantt chart's composable text lambdas as single shared instances, so every
 * caller reuses the same lambda rather than building one per composition.
 */
package com.taldarix.nightfront.ui.components

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** Shared composable lambdas for the editable Gantt chart. */
internal object EditableGanttChartSingletons {
  val addBlockHereLabel: @Composable () -> Unit = {
    Text("Add block here")
  }
  /**
   * Private; reached only through anyFilterInfoTip, which nests it inside InfoTip.
   */
  private val anyFilterLabel: @Composable () -> Unit = {
    Text("Any of this target's filters")
  }
  val anyFilterInfoTip: @Composable () -> Unit = {
    InfoTip("Let the scheduler choose among all its filters") {
      anyFilterLabel()
    }
  }
}
