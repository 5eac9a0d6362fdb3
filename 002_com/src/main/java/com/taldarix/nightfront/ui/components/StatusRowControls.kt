/*
 * Which controls a status row shows or reserves room for.
 */
package com.taldarix.nightfront.ui.components

data class StatusRowControls(
    val showSegment: Boolean,
    val showGroupButtons: Boolean,
    val label: String?,
    val reserveGroupButtons: Boolean,
    val reserveLabel: Boolean,
) {
    /**
     * showGroupButtons and label alone never make this true.
     */
    fun hasReservedSpace(): Boolean = showSegment || reserveGroupButtons || reserveLabel
}
