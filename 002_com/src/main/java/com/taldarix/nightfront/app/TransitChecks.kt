package com.taldarix.nightfront.app

import com.taldarix.nightfront.astro.CatalogEntry
import com.taldarix.nightfront.astro.angularSeparation
import kotlin.math.hypot

/**
 * The TRANSIT gate: a resolved position transits the host when its angular
 * separation from the host is within the safety margin, which is a fixed
 * 1' margin widened by the footprint. The graph pass consults it through
 * [selectTransit].
 */
object TransitChecks {

    /** The base comparisons margin in degrees (1'). */
    const val COMPARISONS_MARGIN_DEG = 1.0 / 60.0

    /** Scale applied to each footprint dimension before it widens the margin. */
    private const val FOOTPRINT_FACTOR = 0.25

    /**
     * Transit margin in degrees around a position: the base margin, plus the
     * diagonal of the footprint scaled by [FOOTPRINT_FACTOR] when the
     * footprint is known.
     */
    fun safetyMargin(bounds: CatalogEntry.Bounds?): Double {
        if (bounds == null || !bounds.isValid) return COMPARISONS_MARGIN_DEG
        return hypot(bounds.widthDeg * FOOTPRINT_FACTOR, bounds.heightDeg * FOOTPRINT_FACTOR) + COMPARISONS_MARGIN_DEG
    }

    /**
     * Whether the [ra, dec] resolved position sits within the safety margin
     * of [config]'s host. False when any coordinate is missing or not finite.
     */
    fun isTransitClear(config: TransitComparisonsConfig, ra: Double?, dec: Double?, bounds: CatalogEntry.Bounds?): Boolean {
        // Host coordinates are checked before the target's; any null, NaN or infinite value yields
        // false instead of a separation.
        val hostRa = config.hostRaDeg ?: return false
        if (!hostRa.isFinite()) return false
        val hostDec = config.hostDecDeg ?: return false
        if (!hostDec.isFinite()) return false
        if (ra == null || !ra.isFinite()) return false
        if (dec == null || !dec.isFinite()) return false
        // The comparison is inclusive, so a separation exactly equal to the margin counts as a
        // transit.
        return angularSeparation(hostRa, hostDec, ra, dec) <= safetyMargin(bounds)
    }

    /**
     * A target's transit comparisons under the graph pass: the reservation's
     * comparisons block when present and the position transits the host,
     * null otherwise.
     */
    fun selectTransit(config: ReservationConfig, ra: Double?, dec: Double?, bounds: CatalogEntry.Bounds?): TransitComparisonsConfig? {
        val comparisons = config.comparisons ?: return null
        // Null both when the reservation has no comparisons block and when the position misses the
        // host, so callers cannot tell the two apart.
        return comparisons.takeIf { isTransitClear(it, ra, dec, bounds) }
    }
}
