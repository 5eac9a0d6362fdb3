/*
 * Holds shared composable lambdas that the NINA log analysis views pass as label content, each
 * emitting one fixed Text string. Most take a RowScope receiver, so they fit Row-based slots such
 * as button content; lastNightLabel and allNightsLabel take none and fit plain composable slots.
 */
package com.taldarix.nightfront.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Button labels and texts used by the NINA log analysis views.
internal object ComposableSingletonsNinaLogAnalysisViewsKt {

    /**
     * Each label is a var on one object, so reassigning it changes the text for every view that
     * reads it afterwards.
     */
    var analyzeButtonLabel: @Composable RowScope.() -> Unit = {
        Text("Analyze these files")
    }

    var cancelButtonLabel: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }

    var chooseFilesButtonLabel: @Composable RowScope.() -> Unit = {
        Text("Choose files…")
    }

    var chooseFolderButtonLabel: @Composable RowScope.() -> Unit = {
        Text("Choose folder…")
    }

    var clearButtonLabel: @Composable RowScope.() -> Unit = {
        Text("Clear")
    }

    var lastNightLabel: @Composable () -> Unit = {
        Text("Last night")
    }

    var allNightsLabel: @Composable () -> Unit = {
        Text("All nights")
    }

    var seeReportButtonLabel: @Composable RowScope.() -> Unit = {
        Text("See Report ›")
    }

    var saveReportButtonLabel: @Composable RowScope.() -> Unit = {
        Text("Save report for NightFront support…")
    }

    var copyButtonLabel: @Composable RowScope.() -> Unit = {
        Text("Copy")
    }
}
