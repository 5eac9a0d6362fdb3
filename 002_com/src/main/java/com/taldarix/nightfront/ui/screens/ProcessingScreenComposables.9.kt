package com.taldarix.nightfront.ui.screens

import androidx.compose.b.f.`as`
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** Text labels shown in the buttons and fields of the processing screen. */
object ProcessingScreenComposables {
    val CloseLabel: @Composable `as`.() -> Unit = {
        Text("Close")
    }

    val CancelLabel: @Composable `as`.() -> Unit = {
        Text("Cancel")
    }

    /**
     * This has the same text as CancelLabel but is a separate value, so either can be edited
     * without changing the other.
     */
    val SecondCancelLabel: @Composable `as`.() -> Unit = {
        Text("Cancel")
    }

    val MeasureLabel: @Composable `as`.() -> Unit = {
        Text("Measure")
    }

    val MeasureCancelLabel: @Composable `as`.() -> Unit = {
        Text("Cancel")
    }

    val StackLabel: @Composable `as`.() -> Unit = {
        Text("Stack")
    }

    val StackCancelLabel: @Composable `as`.() -> Unit = {
        Text("Cancel")
    }

    val DestinationFolderLabel: @Composable () -> Unit = {
        Text("Destination folder")
    }

    val BrowseLabel: @Composable `as`.() -> Unit = {
        Text("Browse\u2026")
    }

    val ResetStackingLabel: @Composable `as`.() -> Unit = {
        Text("Reset stacking to defaults")
    }

    val CopySettingsLabel: @Composable `as`.() -> Unit = {
        Text("Copy settings from\u2026")
    }

    val ResetToWbppDefaultsLabel: @Composable `as`.() -> Unit = {
        Text("Reset to WBPP defaults")
    }

    val ResetImageCalibrationLabel: @Composable `as`.() -> Unit = {
        Text("Reset image calibration to defaults")
    }

    val SecondBrowseLabel: @Composable `as`.() -> Unit = {
        Text("Browse\u2026")
    }

    val ClearLabel: @Composable `as`.() -> Unit = {
        Text("Clear")
    }

    val SelectAllLabel: @Composable `as`.() -> Unit = {
        Text("All")
    }

    val SelectNoneLabel: @Composable `as`.() -> Unit = {
        Text("None")
    }

    val SelectionCancelLabel: @Composable `as`.() -> Unit = {
        Text("Cancel")
    }
}
