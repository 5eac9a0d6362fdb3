package com.taldarix.nightfront.ui

/**
 * A whole-mosaic move awaiting confirmation: the mosaic, whether it was re-laid on NINA's grid
 * (or why not), and what the move does to each panel.
 */
data class MosaicPlan(
    val name: String,
    val totalPanels: Int,
    val regridded: Boolean,
    val regridRefusedReason: String?,
    val perPanel: List<PanelChange>,
) {
    /** The panels whose accepted time the move resets: a turned panel with time accepted on it. */
    val conflictCount: Int get() = perPanel.count { it.rotationChanges && it.acceptedSeconds > 0 }

    data class PanelChange(val panelName: String, val rotationChanges: Boolean, val acceptedSeconds: Int)
}
