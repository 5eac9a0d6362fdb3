/*
 * Holds fixed composable content for date and time pickers: two icon slots drawn by PickerGlyph
 * with a calendar flag and text, and OK/Cancel labels typed as ColumnScope extensions, each built
 * once when the object initializes.
 */
package com.taldarix.nightfront.ui.components

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object DateTimePickersSingletons {
    val chooseDateLambda: @Composable () -> Unit =
        @Composable { PickerGlyph(calendar = true, description = "Choose a date") }

    /**
     * Same text as the time-picker pair below, but separate instances, so either pair can change
     * alone.
     */
    val okButtonLambda: @Composable ColumnScope.() -> Unit = { Text("OK") }
    val cancelButtonLambda: @Composable ColumnScope.() -> Unit = { Text("Cancel") }

    val chooseTimeLambda: @Composable () -> Unit =
        @Composable { PickerGlyph(calendar = false, description = "Choose a time") }

    val timeOkButtonLambda: @Composable ColumnScope.() -> Unit = { Text("OK") }
    val timeCancelButtonLambda: @Composable ColumnScope.() -> Unit = { Text("Cancel") }
}
