package com.taldarix.nightfront.processing

/**
 * One entry of a defect map.
 *
 * @property isRow True for a defective row; false for a defective column.
 * @property address The row or column number, whichever [isRow] says.
 * @property begin Start of the entry's range.
 * @property end End of the entry's range.
 */
data class DefectMapRow(
    val isRow: Boolean,
    val address: Int,
    val begin: Int,
    val end: Int,
) {
    /** Always true. */
    val isSupported: Boolean get() = true

    /** Always true. */
    val isResolved: Boolean get() = true
}
