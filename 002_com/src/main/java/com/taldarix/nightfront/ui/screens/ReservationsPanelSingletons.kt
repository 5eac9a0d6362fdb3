package com.taldarix.nightfront.ui.screens

import androidx.compose.b.f.`as`
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Cached composable lambdas for the reservation panel's fixed text labels.
 */
internal object ReservationsPanelSingletons {
    /**
     * Each lambda is built once, when the object initializes. Every caller therefore gets the same
     * instance, and a slot parameter holding it compares equal across recompositions. Lambdas with
     * an `as` receiver fit only slots that declare that receiver.
     */
    val editButtonLambda: @Composable `as`.() -> Unit = { editButtonContent() }
    val deleteButtonLambda: @Composable `as`.() -> Unit = { deleteButtonContent() }
    val saveButtonLambda: @Composable `as`.() -> Unit = { saveButtonContent() }
    val cancelButtonLambda: @Composable `as`.() -> Unit = { cancelButtonContent() }
    /**
     * This one has no receiver, so unlike the button labels it fits plain () -> Unit slots.
     */
    val editReservationLambda: @Composable () -> Unit = { editReservationContent() }
    val previousArrowLambda: @Composable `as`.() -> Unit = { previousArrowContent() }
    val nextArrowLambda: @Composable `as`.() -> Unit = { nextArrowContent() }
    val startExposureLambda: @Composable () -> Unit = { startExposureContent() }
    val maxExposureLambda: @Composable () -> Unit = { maxExposureContent() }
    val darkSetLambda: @Composable `as`.() -> Unit = { darkSetContent() }
    val darkSetHintLambda: @Composable `as`.() -> Unit = { darkSetHintContent() }
    val defocusLambda: @Composable () -> Unit = { defocusContent() }

    @Composable private fun `as`.editButtonContent() { Text("Edit") }
    @Composable private fun editReservationContent() { Text("Edit reservation") }
    @Composable private fun `as`.deleteButtonContent() { Text("Delete") }
    @Composable private fun startExposureContent() { Text("Start exposure") }
    @Composable private fun `as`.saveButtonContent() { Text("Save") }
    @Composable private fun maxExposureContent() { Text("Max exposure") }
    @Composable private fun `as`.cancelButtonContent() { Text("Cancel") }
    @Composable private fun defocusContent() { Text("Defocus") }
    @Composable private fun `as`.previousArrowContent() { Text("◀") }
    @Composable private fun `as`.nextArrowContent() { Text("▶") }
    @Composable private fun `as`.darkSetContent() { Text("Use the rig's current dark set") }
    /**
     * This renders exactly the same text as darkSetContent.
     */
    @Composable private fun `as`.darkSetHintContent() { Text("Use the rig's current dark set") }
}
