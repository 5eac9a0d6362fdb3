/*
 * Tallies imaging nights and measured gaps; weather holds and failed autofocus runs each carry a
 * count plus minutes.
 */
package com.taldarix.nightfront.ninalog

data class OverheadInventory(
    val imagingNights: Int,
    val gapsMeasured: Int,
    val rows: List<InventoryRow>,
    val weatherHolds: Int,
    val weatherHoldMinutes: Double,
    val interruptedLights: List<InterruptedLights>,
    val failedAutofocusRuns: Int,
    val failedAutofocusMinutes: Double,
    val noItemInterrupted: List<InterruptedLights>,
)
