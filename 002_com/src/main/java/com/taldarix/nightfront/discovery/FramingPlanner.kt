/*
 * Finds the column-by-row mosaic that best fits a target's angular size within a panel budget.
 * plan gets each grid's extent from MosaicFactory, turns the target-to-grid ratio from
 * exposureScore into a score through falloff, and keeps the highest-scoring FramingResult. Targets
 * with no usable major axis get a fixed 1x1 result instead.
 */
package com.taldarix.nightfront.discovery

import com.taldarix.nightfront.model.ImagingOptics
import kotlin.math.ln
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow

/** Chooses the best rectangular panel count for the target extent capped by the search limit. */
object FramingPlanner {
    fun plan(
        optics: ImagingOptics,
        majorArcmin: Double?,
        minorArcmin: Double?,
        maxPanels: Int,
        overlap: Double = 0.2,
    ): FramingResult {
        require(maxPanels >= 1) { "A search must allow at least one panel, not $maxPanels" }
        // This is built before the size check, so MosaicFactory validates overlap even when the
        // size is unknown and this grid is returned.
        val oneByOne = MosaicFactory.mosaic(optics, 1, 1, overlap)
        if (majorArcmin == null || majorArcmin <= 0.0) {
            return FramingResult(
                value = 0.25,
                grid = oneByOne,
                bestExposureScore = Double.NaN,
                unknownSize = true,
                circularAssumption = false,
            )
        }
        val assumedCircular = minorArcmin == null || minorArcmin <= 0.0
        // A missing or non-positive minor axis means the target is treated as a circle of the
        // major axis; otherwise minor is capped at major.
        val minor = if (assumedCircular) majorArcmin else min(minorArcmin!!, majorArcmin)
        var best: FramingResult? = null
        for (columns in 1..maxPanels) {
            // rows stops at maxPanels / columns, so columns * rows never exceeds maxPanels; e.g.
            // maxPanels 4 tries 1x1 to 1x4, then 2x1, 2x2, 3x1 and 4x1.
            for (rows in 1..(maxPanels / columns)) {
                val grid = MosaicFactory.mosaic(optics, columns, rows, overlap)
                val exposure = exposureScore(majorArcmin, minor, grid)
                val candidate = FramingResult(
                    value = falloff(exposure),
                    grid = grid,
                    bestExposureScore = exposure,
                    unknownSize = false,
                    circularAssumption = assumedCircular,
                )
                // The strict comparison keeps the earliest grid on ties, which is the one with
                // fewer columns and then fewer rows.
                if (best == null || candidate.normalizedScore > best.normalizedScore) {
                    best = candidate
                }
            }
        }
        return checkNotNull(best)
    }

    fun exposureScore(majorArcmin: Double, minorArcmin: Double, grid: MosaicExtent): Double {
        // Dividing arcminutes by 60 gives degrees; the major axis is measured against the grid's
        // longer side and the minor against its shorter side, and the larger ratio wins, e.g.
        // 90'x30' on a 2°x1° grid gives max(0.75, 0.5) = 0.75.
        val unrotated = majorArcmin / 60.0 / max(grid.widthDeg, grid.heightDeg)
        val rotated = minorArcmin / 60.0 / min(grid.widthDeg, grid.heightDeg)
        return max(unrotated, rotated)
    }

    // Peaks at 1.0 when the target fills half the frame; falling short of that is
    // penalised more gently than overflowing it.
    fun falloff(exposureScore: Double): Double {
        if (!exposureScore.isFinite() || exposureScore <= 0.0) return 0.0
        // This is log2(score / 0.5). A score of 1.0 is one half-life over and gives 0.5, while
        // 0.25 is one under, is halved to -0.5 and gives 0.5^0.25 ≈ 0.84.
        val halfLives = ln(exposureScore / 0.5) / LN_2
        val effectiveHalfLives = if (halfLives < 0.0) halfLives / 2.0 else halfLives
        return 0.5.pow(effectiveHalfLives * effectiveHalfLives)
    }

    private val LN_2 = ln(2.0)
}
