/*
 * Helper functions for the sky map: building a frame pose from a candidate, hit-testing a screen
 * point against plan entries, and formatting month sets and coordinates as text. createRecord
 * relies on createSampler to choose the grid from the candidate's column and row counts.
 * findNearest first tests projected match footprints and then scans every entry's projection. All
 * text uses Locale.US, so output does not change with the device locale.
 */
package com.taldarix.nightfront.skymap

import com.taldarix.nightfront.astro.CatalogEntry
import com.taldarix.nightfront.astro.CatalogEntry.Bounds
import com.taldarix.nightfront.astro.SkyView
import com.taldarix.nightfront.discovery.Candidate
import com.taldarix.nightfront.discovery.DiscoveryRegion
import java.time.Month
import java.time.format.TextStyle
import java.util.Locale
import kotlin.math.abs
import kotlin.math.hypot

internal object SkyUtil {
    fun createRecord(candidate: Candidate): FramePose {
        val sampler = createSampler(candidate.framing.grid.columns, candidate.framing.grid.rows)
        // The third pose value is fixed at 0.0.
        return FramePose(candidate.obj.raDeg, candidate.obj.decDeg, 0.0, sampler)
    }

    // A point inside a projected match footprint selects nothing; otherwise the
    // nearest entry within 10px is returned.
    fun findNearest(view: SkyView, plan: ObservingPlan, screenX: Double, screenY: Double,
                    matches: List<Bounds.Match>?): PlanEntry? {
        // A footprint whose corners cannot be projected counts as not containing the point, and a
        // null matches list shields nothing.
        val shielded = matches?.any { match ->
            val box = FrameGeometry.projectCorners(view, match) ?: return@any false
            FrameGeometry.containsPoint(box, screenX, screenY)
        } ?: false
        if (shielded) return null
        var best: PlanEntry? = null
        var bestDistance = Double.POSITIVE_INFINITY
        for (entry in plan.entries) {
            // Entries whose projection is null are skipped.
            val point = view.project(entry.catalogObject.raDeg, entry.catalogObject.decDeg)
            val distance = point?.let { projected ->
                hypot(projected.x - screenX, projected.y - screenY)
            } ?: continue
            // Strict less-than keeps the earlier entry on ties; with distances 4.0, 4.0 and 12.0
            // the first wins and the third is out of range.
            if (distance <= 10.0 && distance < bestDistance) {
                bestDistance = distance
                best = entry
            }
        }
        return best
    }

    fun describeMonths(months: Set<Month>): String {
        if (months.isEmpty() || months.size == 12) return "all year"
        // Each run starts at a month whose predecessor is absent, and Month.minus wraps, so
        // {DECEMBER, JANUARY, MARCH} gives starts March and December, sorted to "Mar, Dec–Jan".
        return months
            .filter { it.minus(1) !in months }
            .sortedBy { it.value }
            .joinToString(", ") { run -> monthRangeLabel(months, run) }
    }

    private fun monthRangeLabel(months: Set<Month>, start: Month): String {
        var end = start
        // The loop ends only because describeMonths passes sets with fewer than 12 months.
        while (end.plus(1) in months) end = end.plus(1)
        return if (end == start) {
            shortMonthName(start)
        } else {
            "${shortMonthName(start)}\u2013${shortMonthName(end)}"
        }
    }

    private fun shortMonthName(month: Month): String =
        month.getDisplayName(TextStyle.SHORT, Locale.US)

    // Formats as "07h 12m, +52° 36′": RA rounded to minutes of time, declination
    // to arcminutes, with a U+2212 minus when negative.
    fun formatCoordinates(region: DiscoveryRegion): String {
        // Wraps RA into [0, 360), so -15 becomes 345.
        val wrappedRa = ((region.raDeg % 360.0) + 360.0) % 360.0
        // At 15 degrees per hour, 359.999 rounds to 1440 minutes, which the modulo folds to 00h
        // 00m.
        val totalMinutes = Math.round(wrappedRa / 15.0 * 60.0).toInt() % 1440
        val raHours = totalMinutes / 60
        val raMinutes = totalMinutes % 60

        // Rounding before splitting keeps minutes below 60; -52.6 gives -3156, printed as −52°
        // 36′, while -0.004 rounds to 0 and prints with a plus sign.
        val totalArcmin = Math.round(region.decDeg * 60.0).toInt()
        val sign = if (totalArcmin < 0) "\u2212" else "+"
        val magnitudeArcmin = abs(totalArcmin)
        val decDegrees = magnitudeArcmin / 60
        val decMinutes = magnitudeArcmin % 60

        return String.format(
            Locale.US,
            "%02dh %02dm, %s%d\u00B0 %02d\u2032",
            raHours, raMinutes, sign, decDegrees, decMinutes,
        )
    }

    // A single frame or less needs no grid layout.
    fun createSampler(columns: Int, rows: Int, overlap: Double = 0.2): GridLayout =
        if (columns * rows <= 1) {
            // Zero or negative counts also take the default grid.
            GridLayout.defaultGrid
        } else {
            // Overlap defaults to 0.2 and is passed as a fixed offset.
            GridLayout.Camera(columns = columns, rows = rows, overlap = CatalogEntry.Offset.Fixed(overlap))
        }
}
