/*
 * Supplies fixed composable labels for the Gantt editor, one of them wrapped in a HoverTip that
 * shows a scheduler hint.
 */
package com.taldarix.nightfront.ui.components

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object EditableGanttChartSingletons {
    val schedulerLambda: @Composable () -> Unit = @Composable {
        // The later property is read only when this lambda runs, after the object has finished
        // initializing.
        HoverTip(tip = "Let the scheduler choose among all its filters", content = anyFiltersLambda)
    }

    private val anyFiltersLambda: @Composable () -> Unit = @Composable {
        Text("Any of this target's filters")
    }

    val addBlockHereLambda: @Composable () -> Unit = @Composable {
        Text("Add block here")
    }
}
