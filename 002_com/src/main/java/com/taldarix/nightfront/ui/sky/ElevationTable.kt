package com.taldarix.nightfront.ui.sky

import com.taldarix.nightfront.model.OptimizationCriteria
import com.taldarix.nightfront.model.applyCriteria

/**
 * Horizon elevation profile sampled once per degree of azimuth, with a decoded table
 * used by [lookupElevation].
 */
class ElevationTable private constructor(samples: DoubleArray) {

    private val profile: DoubleArray = samples

    /**
     * Decoded once at construction, and every lookup reads this table.
     */
    private val cumulative: DoubleArray = FloorTexture.decodeTable(profile)

    /**
     * Elevation per whole-degree azimuth sample; defensive copy.
     */
    val samples: DoubleArray get() = profile.copyOf()

    override fun equals(other: Any?): Boolean =
        other is ElevationTable && profile.contentEquals(other.profile)

    override fun hashCode(): Int = profile.contentHashCode()

    /**
     * Horizon elevation at [azimuthDeg], read from the decoded table.
     */
    fun lookupElevation(azimuthDeg: Double): Double =
        FloorTexture.sampleTable(cumulative, azimuthDeg)

    companion object {

        /**
         * Samples the criteria at each whole-degree azimuth and wraps them as an [ElevationTable].
         */
        fun buildTable(criteria: OptimizationCriteria): ElevationTable =
            ElevationTable(DoubleArray(360) { applyCriteria(criteria, it.toDouble()) })
    }
}
