package com.taldarix.nightfront.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Cached composable lambdas for the reservation panel's fixed text labels.
 */
internal object ReservationsPanelSingletons {
    /**
     * Each lambda is built once, when the object initializes. Every caller therefore gets the same
     * instance, and a slot parameter holding it compares equal across recompositions. Lambdas with
     * an RowScope receiver fit only slots that declare that receiver.
     */
    val editButtonLambda: @Composable RowScope.() -> Unit = { editButtonContent() }
    val deleteButtonLambda: @Composable RowScope.() -> Unit = { deleteButtonContent() }
    val saveButtonLambda: @Composable RowScope.() -> Unit = { saveButtonContent() }
    val cancelButtonLambda: @Composable RowScope.() -> Unit = { cancelButtonContent() }
    /**
     * This one has no receiver, so unlike the button labels it fits plain () -> Unit slots.
     */
    val editReservationLambda: @Composable () -> Unit = { editReservationContent() }
    val previousArrowLambda: @Composable RowScope.() -> Unit = { previousArrowContent() }
    val nextArrowLambda: @Composable RowScope.() -> Unit = { nextArrowContent() }
    val startExposureLambda: @Composable () -> Unit = { startExposureContent() }
    val maxExposureLambda: @Composable () -> Unit = { maxExposureContent() }
    val darkSetLambda: @Composable RowScope.() -> Unit = { darkSetContent() }
    val darkSetHintLambda: @Composable RowScope.() -> Unit = { darkSetHintContent() }
    val defocusLambda: @Composable () -> Unit = { defocusContent() }

    @Composable private fun RowScope.editButtonContent() { Text("Edit") }
    @Composable private fun editReservationContent() { Text("Edit reservation") }
    @Composable private fun RowScope.deleteButtonContent() { Text("Delete") }
    @Composable private fun startExposureContent() { Text("Start exposure") }
    @Composable private fun RowScope.saveButtonContent() { Text("Save") }
    @Composable private fun maxExposureContent() { Text("Max exposure") }
    @Composable private fun RowScope.cancelButtonContent() { Text("Cancel") }
    @Composable private fun defocusContent() { Text("Defocus") }
    @Composable private fun RowScope.previousArrowContent() { Text("◀") }
    @Composable private fun RowScope.nextArrowContent() { Text("▶") }
    @Composable private fun RowScope.darkSetContent() { Text("Use the rig's current dark set") }
    /**
     * This renders exactly the same text as darkSetContent.
     */
    @Composable private fun RowScope.darkSetHintContent() { Text("Use the rig's current dark set") }
}
