package com.taldarix.nightfront.ninalog

/**
 * One row in the inventory: a measured class, with [modelledBy] null for a class
 * that is not modelled.
 */
data class InventoryRow(
    val label: String,
    val modelledBy: PlanModel?,
    val note: String?,
    val count: Int,
    val totalMinutes: Double,
    val medianMinutesPerNight: Double,
) {
    /**
     * Derived from modelledBy, so it can never disagree with it.
     */
    val isUnmodelled: Boolean get() = modelledBy == null
}
