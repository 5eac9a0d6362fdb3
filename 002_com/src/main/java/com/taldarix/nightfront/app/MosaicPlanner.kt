package com.taldarix.nightfront.app

import com.taldarix.nightfront.astro.Angles
import com.taldarix.nightfront.astro.CatalogEntry.Bounds
import com.taldarix.nightfront.astro.CatalogEntry.FieldFrame
import com.taldarix.nightfront.astro.CatalogEntry.Offset
import com.taldarix.nightfront.astro.SkyGeometry
import com.taldarix.nightfront.astro.SkyPoint as SkyPosition
import com.taldarix.nightfront.astro.angularSeparation
import java.util.Locale
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.sin

/* The mosaic arithmetic. */
object MosaicPlanner {

    data class Panel(val raDeg: Double, val decDeg: Double, val rotationDeg: Double, val label: String?)
    data class Fit(val columns: Int, val rows: Int, val overlap: Offset, val ninaIdOfPanel: List<Int>)
    data class Steps(
        val columns: Int, val rows: Int,
        val stepXDeg: Double?, val stepYDeg: Double?,
        val ninaIdOfPanel: List<Int>,
    )

    /* fit is the NINA grid the panels were matched to, or null with
       notExactReason saying why; steps is the raw layout of the grid. */
    data class Reference(
        val center: SkyPosition,
        val positionAngleDeg: Double,
        val fit: Fit?,
        val notExactReason: String?,
        val steps: Steps?,
    )

    sealed interface PlanResult {
        data class Laid(
            val positions: List<SkyPosition>,
            val rotationsDeg: List<Double>,
            /* true only when the positions were laid on a fitted NINA grid. */
            val exact: Boolean,
        ) : PlanResult

        data class Refused(val reason: String) : PlanResult
    }

    /* A single panel records a 1x1 grid with a fixed 0.2 overlap when usable
       bounds are given. A mosaic is handled by its classification; without
       usable bounds no grid is fitted and the reason is recorded. */
    fun planMosaic(panels: List<Panel>, classification: MosaicChecker.Classification,
                   bounds: Bounds?): Reference {
        require(panels.isNotEmpty()) { "A mosaic has at least one panel" }
        // Bounds that are present but not usable are treated exactly like absent ones.
        val activeBounds = bounds?.takeIf { it.isUsable }

        // A single panel ignores the classification, and its ids are just [1].
        if (panels.size == 1) {
            val only = panels.single()
            val center = SkyPosition(MosaicGrid.normalizeDegrees(only.raDeg), only.decDeg)
            val rotation = MosaicGrid.normalizeDegrees(only.rotationDeg)
            return if (activeBounds != null)
                Reference(center, rotation, Fit(1, 1, Offset.Fixed(0.2), listOf(1)), null, null)
            else
                Reference(center, rotation, fit = null, notExactReason =
                    "this config's camera is not set, so NINA's grid cannot be laid out", steps = null)
        }

        return when (classification) {
            is MosaicChecker.Classification.NinaSense -> {
                val grid = classification.grid
                val angle = classification.positionAngleDeg
                val center = SkyPosition(MosaicGrid.normalizeDegrees(grid.raDeg), grid.decDeg)
                /* The grid's panel numbering is flipped so the reference holds
                   NINA's own ids. */
                val ninaIds = grid.ninaIdOfPanel.map { grid.columns * grid.rows - it }
                /* The raw layout is kept when the fit below misses; it is
                   dropped only when the angle cannot be reproduced. */
                val steps = Steps(grid.columns, grid.rows, grid.stepXDeg, grid.stepYDeg, ninaIds)
                // If the grid's own rotation differs from the position angle, laying a grid at
                // that angle would not reproduce the panels, so no steps are kept.
                if (Angles.angleDistance(grid.latticeAngleDeg, angle) > 1e-6) {
                    return Reference(center, angle, fit = null, notExactReason =
                        "it sits within 0.1° of a right angle on its mirrored grid, which NINA's grid " +
                        "at its rotation does not reproduce", steps = null)
                }
                if (activeBounds == null) {
                    // Without usable bounds no grid can be fitted; the raw
                    // layout is still kept.
                    Reference(center, angle, fit = null, notExactReason =
                        "this config's camera is not set, so NINA's grid cannot be laid out", steps = steps)
                } else {
                    when (val fitted = fitGrid(panels, center, angle, grid.columns, grid.rows,
                        grid.stepXDeg, grid.stepYDeg, ninaIds, activeBounds)) {
                        is FitResult.Fitted -> Reference(center, angle, fitted.fit, null, steps)
                        is FitResult.Missed -> Reference(center, angle, fit = null, notExactReason = fitted.reason, steps = steps)
                    }
                }
            }
            is MosaicChecker.Classification.LegacyMirrored -> {
                val grid = classification.grid
                val center = SkyPosition(MosaicGrid.normalizeDegrees(grid.raDeg), grid.decDeg)
                Reference(center, classification.positionAngleDeg, fit = null, notExactReason =
                    "it is laid out mirrored against NINA; Review… on the Targets page corrects its layout",
                    steps = null)
            }
            is MosaicChecker.Classification.Indeterminate -> {
                // With no grid to trust, the centre is the panels' spherical centroid and the
                // angle is the first panel's.
                val center = averagePosition(panels.map { SkyPosition(it.raDeg, it.decDeg) })
                val rotation = MosaicGrid.normalizeDegrees(panels.first().rotationDeg)
                Reference(center, rotation, fit = null, notExactReason = classification.reason, steps = null)
            }
        }
    }

    private sealed interface FitResult {
        data class Fitted(val fit: Fit) : FitResult
        data class Missed(val reason: String) : FitResult
    }

    private fun fitGrid(panels: List<Panel>, center: SkyPosition, angle: Double,
                        columns: Int, rows: Int,
                        stepXDeg: Double?, stepYDeg: Double?,
                        ninaIds: List<Int>,
                        bounds: Bounds): FitResult {
        /* Each panel's cell offset from the grid centre, in cells. */
        val units = ninaIds.map { id ->
            val cellX = (id - 1) % columns
            // Ids are 1-based and run row by row, so id 5 on a 3×2 grid is cell (1, 1); the
            // centred offset is (1 - 1, 1 - 0.5) = (0, 0.5).
            val cellY = (id - 1) / columns
            cellX - (columns - 1) / 2.0 to cellY - (rows - 1) / 2.0
        }
        val overlap = SkyGeometry.solveLimit(units, stepXDeg, stepYDeg, bounds)
            ?: return FitResult.Missed("no single NINA overlap puts a grid on its panels within 5″")

        // Any failure while building the frame, of whatever type, becomes a miss carrying its
        // message rather than an exception from planning.
        val frame = try {
            FieldFrame.create(center.raDeg, center.decDeg, angle, columns, rows, overlap, bounds)
        } catch (failure: Throwable) {
            return FitResult.Missed("NINA cannot lay its grid out here (${failure.message}).")
        }

        /* The fit must describe the panels: every panel must sit within 5″
           of its cell on the laid grid. */
        var worst = 0.0
        // Panel i is matched with ninaIds[i]. The ids are 1-based, hence the -1 into matches, so
        // ninaIds must have an entry per panel, each within 1..columns*rows.
        panels.forEachIndexed { index, panel ->
            val laid = frame.matches[ninaIds[index] - 1].position
            worst = maxOf(worst, angularSeparation(
                panel.raDeg, panel.decDeg, laid.raDeg, laid.decDeg))
        }
        // Written as a negated comparison so that a NaN separation counts as a miss. The limit is
        // 5″ in degrees: 5 / 3600.
        if (!(worst <= 0.001388888888888889))
            return FitResult.Missed(
                "its panels sit up to ${"%.1f".format(Locale.ROOT, worst * 3600.0)}″ from the nearest " +
                "NINA grid on this camera (more than 5″): it was laid out for other optics or by an " +
                    "older NightFront.")

        return FitResult.Fitted(Fit(columns, rows, overlap, ninaIds))
    }

    /* Moves the mosaic to [cursor] at [cursorAngleDeg]. */
    fun planMove(panels: List<Panel>, reference: Reference, cursor: SkyPosition,
                 cursorAngleDeg: Double, bounds: Bounds?): PlanResult {
        // NaN fails the range test as well, so any non-finite or out-of-range input is refused
        // before anything is laid out.
        if (!cursor.raDeg.isFinite() || !cursor.decDeg.isFinite() || !cursorAngleDeg.isFinite()
            || cursor.decDeg !in -90.0..90.0)
            return PlanResult.Refused("That frame did not carry usable coordinates — nothing was changed.")

        val fit = reference.fit
        // A recorded fit is used only with usable bounds. Otherwise the move falls back to
        // translation, or is refused if it also turns.
        return if (fit != null && bounds != null && bounds.isUsable) {
            /* A fitted grid is laid out again at the new centre and angle,
               with its recorded overlap. */
            val frame = try {
                FieldFrame.create(cursor.raDeg, cursor.decDeg, cursorAngleDeg,
                    fit.columns, fit.rows, fit.overlap, bounds)
            } catch (failure: Throwable) {
                return PlanResult.Refused(
                    "NINA cannot lay this mosaic out there (${failure.message}). Nothing was changed.")
            }
            // Positions follow panel order, not NINA's order, because each panel's recorded id
            // picks its cell on the new frame.
            val positions = fit.ninaIdOfPanel.map { id -> frame.matches[id - 1].position }
            // Every panel takes the frame's single rotation, replacing the rotations they carried.
            PlanResult.Laid(positions, List(panels.size) { frame.rotationDeg }, exact = true)
        } else if (!(Angles.angleDistance(cursorAngleDeg, reference.positionAngleDeg) >= 0.1)) {
            /* Translation only: the panels are carried to the new centre and
               keep their own rotations. */
            val positions = panels.map { SkyPosition(it.raDeg, it.decDeg) }
            // Carries every panel along the same rotation that takes the old centre onto the
            // cursor, so their spacing on the sky is kept.
            val moved = SkyGeometry.rotateAbout(positions, reference.center, cursor)
            PlanResult.Laid(moved, panels.map { it.rotationDeg }, exact = false)
        } else {
            /* Without a fitted grid the mosaic can be moved but not turned. */
            val because = reference.notExactReason ?: "unknown"
            // Reached only when the angle changes by 0.1° or more without a usable fit.
            PlanResult.Refused(
                "This mosaic fits no NINA grid ($because), so it can be moved but not turned here: " +
                "its panels would no longer match the angle they carry. Nothing was changed.")
        }
    }

    /* The centroid of the positions on the unit sphere. */
    private fun averagePosition(positions: List<SkyPosition>): SkyPosition {
        // Averaging unit vectors handles the RA wrap: panels at RA 359° and 1° on the equator give
        // RA 0°, not 180°. If the vectors cancel exactly, atan2(0, 0) gives RA 0° and Dec 0°.
        var x = 0.0
        var y = 0.0
        var z = 0.0
        positions.forEach {
            val ra = Math.toRadians(it.raDeg)
            val dec = Math.toRadians(it.decDeg)
            x += cos(dec) * cos(ra)
            y += cos(dec) * sin(ra)
            z += sin(dec)
        }
        val ra = Math.toDegrees(atan2(y, x))
        // atan2 against the projected length means the summed vector never needs normalising.
        val dec = Math.toDegrees(atan2(z, hypot(x, y)))
        return SkyPosition(MosaicGrid.normalizeDegrees(ra), dec)
    }
}
