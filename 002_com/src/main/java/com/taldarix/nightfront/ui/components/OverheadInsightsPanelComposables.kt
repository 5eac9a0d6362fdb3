/*
 * Supplies fixed English text for the overhead insights panel and its two dialogs as lambdas
 * stored on a singleton object. Because the object's vals are set up once, each slot gets the same
 * lambda instance on every recomposition. Each val delegates to a private Text function below.
 * None of them takes parameters or reads state, so call order does not matter.
 */
package com.taldarix.nightfront.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Content lambdas for the buttons and labels of the overhead insights panel
 * and its start-new-era and discard-samples dialogs.
 */
internal object OverheadInsightsPanelComposables {
    /**
     * The RowScope-receiver vals suit row-content slots like button bodies; the plain ones suit
     * label, title or text-field slots.
     */
    val startEraHintLambda: @Composable RowScope.() -> Unit = { renderStartEraHint() }
    val discardSamplesButtonLambda: @Composable RowScope.() -> Unit = { renderDiscardSamplesButton() }
    val startNewEraButtonLambda: @Composable RowScope.() -> Unit = { renderStartNewEraButton() }
    val cancelEraButtonLambda: @Composable RowScope.() -> Unit = { renderCancelEraButton() }
    val startNewEraLabelLambda: @Composable () -> Unit = { renderStartNewEraLabel() }
    val dateChangedLabelLambda: @Composable () -> Unit = { renderDateChangedLabel() }
    val whatChangedLabelLambda: @Composable () -> Unit = { renderWhatChangedLabel() }
    val fillInHintLambda: @Composable RowScope.() -> Unit = { renderFillInHint() }
    val discardButtonLambda: @Composable RowScope.() -> Unit = { renderDiscardButton() }
    val cancelButtonLambda: @Composable RowScope.() -> Unit = { renderCancelButton() }
    val discardSamplesLabelLambda: @Composable () -> Unit = { renderDiscardSamplesLabel() }
    val keepEverythingLabelLambda: @Composable () -> Unit = { renderKeepEverythingLabel() }
}

// Start-new-era dialog.
@Composable private fun RowScope.renderStartEraHint() = Text("Start a new era on…")
@Composable private fun RowScope.renderDiscardSamplesButton() = Text("Discard samples before…")
@Composable private fun RowScope.renderStartNewEraButton() = Text("Start new era")
@Composable private fun RowScope.renderCancelEraButton() = Text("Cancel")
@Composable private fun renderStartNewEraLabel() = Text("Start a new era")
/**
 * The label only names the YYYY-MM-DD format; nothing here reads or checks a date.
 */
@Composable private fun renderDateChangedLabel() = Text("Date it changed (YYYY-MM-DD)")
@Composable private fun renderWhatChangedLabel() = Text("What changed")
/**
 * Example text shown in a row slot; it is a fixed string, not built from any era data.
 */
@Composable private fun RowScope.renderFillInHint() = Text("Fill in: the rotator's mechanical range start changed")

// Discard-samples-before-date dialog.
@Composable private fun RowScope.renderDiscardButton() = Text("Discard")
/**
 * Same text as renderCancelEraButton, but kept as its own function and lambda for the discard
 * dialog.
 */
@Composable private fun RowScope.renderCancelButton() = Text("Cancel")
@Composable private fun renderDiscardSamplesLabel() = Text("Discard samples before…")
@Composable private fun renderKeepEverythingLabel() = Text("Keep everything from (YYYY-MM-DD)")
