package com.taldarix.nightfront.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Each val stores a composable lambda that emits one fixed Text, so a label's content block is
 * created once and shared by every caller.
 */
internal object OverheadInsightsPanelLambdas {

    // ── Extracted @Composable lambda content ────────────────────────────────

    val startNewEraOnLambda: @Composable RowScope.() -> Unit = {
        Text("Start a new era on\u2026")
    }

    /**
     * This shows the same text as discardSamplesBeforeLabelLambda but has a RowScope receiver.
     * That lets it fill Row-scoped slots such as Material3 button content, while the receiver-less
     * version fits plain slots.
     */
    val discardSamplesBeforeLambda: @Composable RowScope.() -> Unit = {
        Text("Discard samples before\u2026")
    }

    val startNewEraLambda: @Composable RowScope.() -> Unit = {
        Text("Start new era")
    }

    val cancelLambda: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }

    val startNewEraLabelLambda: @Composable () -> Unit = {
        Text("Start a new era")
    }

    /**
     * The YYYY-MM-DD pattern here is display text only; nothing in this object parses or checks a
     * date.
     */
    val dateChangedLambda: @Composable () -> Unit = {
        Text("Date it changed (YYYY-MM-DD)")
    }

    val whatChangedLambda: @Composable () -> Unit = {
        Text("What changed")
    }

    val fillInRangeStartLambda: @Composable RowScope.() -> Unit = {
        Text("Fill in: the rotator's mechanical range start changed")
    }

    val discardLambda: @Composable RowScope.() -> Unit = {
        Text("Discard")
    }

    /**
     * This emits the same text as cancelLambda, but changing one does not change the other.
     */
    val cancelDialogLambda: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }

    val discardSamplesBeforeLabelLambda: @Composable () -> Unit = {
        Text("Discard samples before\u2026")
    }

    val keepEverythingFromLambda: @Composable () -> Unit = {
        Text("Keep everything from (YYYY-MM-DD)")
    }
}
