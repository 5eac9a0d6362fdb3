/*
 * Defines serializable records for a report: a position in degrees plus a list of entries, one per
 * named target.
 */
package com.taldarix.nightfront.app

import kotlinx.serialization.Serializable

object NearbyTargets {
    @Serializable
    data class Report(
        val atRaDeg: Double,
        val atDecDeg: Double,
        val entries: List<Entry>,
    )

    /**
     * Every field except name has a default, so decoded input may leave those fields out.
     */
    @Serializable
    data class Entry(
        val name: String,
        val mosaicId: String? = null,
        val panelCount: Int = 1,
        val isComplete: Boolean = false,
        val enabled: Boolean = true,
        val category: String = "ACTIVE",
        val separationDeg: Double? = null,
    )
}
