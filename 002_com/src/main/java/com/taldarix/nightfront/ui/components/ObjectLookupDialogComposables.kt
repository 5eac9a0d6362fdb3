/*
 * Holds fixed English text composables for the object lookup dialog. Each one is wrapped once in a
 * lambda property so callers can pass it straight into a slot parameter. Every lambda just calls a
 * private function that emits a single Text.
 */
package com.taldarix.nightfront.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Content lambdas for the buttons, title and text field labels of the
 * object lookup dialog.
 */
internal object ObjectLookupDialogComposables {
    /**
     * Typed with a RowScope receiver so it fits row-content slots, such as a Material3 Button's
     * content; renderCloseButton ignores the scope.
     */
    val closeButtonLambda: @Composable RowScope.() -> Unit = { renderCloseButton() }
    val titleLambda: @Composable () -> Unit = { renderTitle() }
    val identifierLabelLambda: @Composable () -> Unit = { renderIdentifierLabel() }
    val descriptionLambda: @Composable () -> Unit = { renderDescription() }
    val addToPlanButtonLambda: @Composable RowScope.() -> Unit = { renderAddToPlanButton() }
}

@Composable private fun RowScope.renderCloseButton() = Text("Close")
@Composable private fun renderTitle() = Text("Object Lookup (SIMBAD)")
@Composable private fun renderIdentifierLabel() = Text("SIMBAD identifier")
@Composable private fun renderDescription() = Text("NGC 7293, M42, Helix Nebula…")
@Composable private fun RowScope.renderAddToPlanButton() = Text("+ Add to Plan")
