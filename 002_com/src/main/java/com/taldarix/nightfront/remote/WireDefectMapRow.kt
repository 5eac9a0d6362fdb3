/*
 * Converts defect-map rows between the processing model and a kotlinx-serializable form by copying
 * each field by name, with no reordering or transformation.
 */
package com.taldarix.nightfront.remote

import com.taldarix.nightfront.processing.DefectMapRow
import kotlinx.serialization.Serializable

/**
 * Serializable mirror of [DefectMapRow], carrying the same four values.
 */
@Serializable
data class WireDefectMapRow(
    val isRow: Boolean,
    val address: Int,
    val begin: Int,
    val end: Int,
) {
    /**
     * Applies no check of its own to begin and end; any validation rests with DefectMapRow.
     */
    fun toProcessingRow(): DefectMapRow =
        DefectMapRow(isRow = isRow, address = address, begin = begin, end = end)

    companion object {
        // Inverse of toProcessingRow, reading the same four properties.
        fun fromProcessingRow(row: DefectMapRow): WireDefectMapRow = WireDefectMapRow(
            isRow = row.isRow,
            address = row.address,
            begin = row.begin,
            end = row.end,
        )
    }
}
