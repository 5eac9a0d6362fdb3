package com.taldarix.nightfront.app

import com.taldarix.nightfront.astro.Angles
import com.taldarix.nightfront.astro.DragPreview
import com.taldarix.nightfront.astro.SkyPoint as SkyPosition
import java.util.Locale

/**
 * Classifies how a mosaic's panels were laid out against NINA: whether a grid can be recovered
 * from them at all, and which way round that grid reads on this imaging system. The
 * classification speaks for the whole mosaic at once.
 */
object MosaicChecker {

    /** Largest spread of the panels' rotations, in degrees, still read as one rotation. */
    private const val ROTATION_AGREE_DEG = 0.1

    /** The slice of a panel this needs: angles in degrees, readable labels, and its dismissal. */
    data class LayoutPanel(
        val raDeg: Double?,
        val decDeg: Double?,
        val rotationDeg: Double,
        val label: String?,
        val dismissedAtUtc: String? = null
    )

    enum class IndeterminateCause {
        SINGLE_PANEL,
        UNUSABLE_COORDINATES,
        ROTATIONS_DIFFER,
        NO_GRID,
        PANEL_MISSING_OUTSIDE_GRID,

        // The steps fit neither way round of this imaging system's field or sensor.
        SENSES_AMBIGUOUS,
        NEEDS_SENSOR_SIZE,

        // The steps match the narrower field an older NightFront sized mosaics with.
        OLDER_FIELD_SIZING
    }

    sealed interface Classification {

        /** The mosaic is NINA's way round: the grid and the sense are what NINA laid out. */
        data class NinaSense(val positionAngleDeg: Double, val grid: DragPreview) : Classification

        /**
         * The grid is laid out mirrored against NINA; ninaAngleForStoredPanelsDeg is the angle
         * NINA would need for the stored panels.
         */
        data class LegacyMirrored(
            val positionAngleDeg: Double,
            val grid: DragPreview,
            val ninaAngleForStoredPanelsDeg: Double
        ) : Classification

        /** Nothing certain can be said of the mosaic; the reason says why. */
        data class Indeterminate(val cause: IndeterminateCause, val reason: String) : Classification
    }

    /**
     * dismissed is true only when the list is non-empty and every panel has a dismissal time. An
     * empty list, or one undismissed panel, leaves it false.
     */
    data class Verdict(val classification: Classification, val dismissed: Boolean)

    /**
     * The classification does not depend on dismissal; both parts of the Verdict are worked out
     * separately from the same panels.
     */
    fun classify(
        panels: List<LayoutPanel>,
        mosaicPaRect: Double?,
        systemSensorPx: Pair<Double, Double>?
    ): Verdict =
        Verdict(
            classifyPanels(panels, MosaicGrid.SensorShape.create(mosaicPaRect, systemSensorPx)),
            panels.isNotEmpty() && panels.all { it.dismissedAtUtc != null }
        )

    fun rotationFor(sensorWidthPx: Int?, sensorHeightPx: Int?): Double? =
        MosaicGrid.integerRatio(sensorWidthPx, sensorHeightPx)

    /**
     * The checks run in a fixed order and the first that fails sets the cause, so a mosaic with
     * unusable coordinates and differing rotations reports UNUSABLE_COORDINATES.
     */
    private fun classifyPanels(panels: List<LayoutPanel>, imagingSystem: MosaicGrid.SensorShape): Classification {
        // A single panel is no grid.
        if (panels.size < 2) {
            return indeterminate(
                IndeterminateCause.SINGLE_PANEL,
                "A single panel is no grid, so which way round it was laid out cannot be told."
            )
        }
        // The !! on raDeg and decDeg below assume this check has already turned away panels
        // without coordinates, so it must stay ahead of them.
        if (panels.any { !MosaicGrid.isValidCoordinate(it.raDeg, it.decDeg, it.rotationDeg) }) {
            return indeterminate(
                IndeterminateCause.UNUSABLE_COORDINATES,
                "A panel states no usable coordinates or rotation, so the grid cannot be recovered."
            )
        }
        val rotations = panels.map { MosaicGrid.normalizeDegrees(it.rotationDeg) }
        val rotationSpread = MosaicGrid.maxSeparationPair(rotations).third
        // A spread over 0.1° reads as per-panel rotations, as NINA's Preserve Alignment produces.
        // It is reported as Indeterminate, never as LegacyMirrored.
        if (rotationSpread > ROTATION_AGREE_DEG) {
            return indeterminate(
                IndeterminateCause.ROTATIONS_DIFFER,
                "Its panels carry different rotations (${formatDegreesPrecise(rotationSpread)} apart), " +
                    "as a mosaic framed in NINA with Preserve Alignment does. NINA laid it out, " +
                    "so it is not flagged."
            )
        }
        // The spread was just held to 0.1° or less, so this one angle stands for every panel's
        // rotation.
        val angleDeg = MosaicGrid.meanAngleDeg(rotations)
        val positions = panels.map { SkyPosition(it.raDeg!!, it.decDeg!!) }

        // Candidate grids for the panels at this angle.
        val candidates = MosaicGrid.enumerateCandidates(positions, angleDeg)

        // When no candidate is chosen, the search stops here with NO_GRID.
        val primary = MosaicGrid.selectPrimaryCandidate(candidates)
            ?: return indeterminate(
                IndeterminateCause.NO_GRID,
                "Its panels fit no grid at the stored ${formatDegrees(angleDeg)} in either sense: a panel may " +
                    "have been moved by hand, or the panels are laid out for a different angle " +
                    "than they carry (a rotation typed on the target card after the mosaic was " +
                    "made, say). Neither can be corrected from here."
            )
        val grid = primary.grid!!

        // Panel numbers past the grid's size mean a panel is missing outside what the rest span.
        val labelNumbers = panels.map { MosaicGrid.parseTrailingNumber(it.label) }
        // Runs only when every label ends in a number and no number repeats; otherwise the
        // missing-panel test is skipped. For example, labels reaching Panel 8 against a 3×2 grid
        // (6 cells) mean a panel lies outside the span.
        if (MosaicGrid.allPresentAndDistinct(labelNumbers)) {
            val highest = labelNumbers.maxOf { it!! }
            if (highest > grid.columns * grid.rows) {
                return indeterminate(
                    IndeterminateCause.PANEL_MISSING_OUTSIDE_GRID,
                    "Its labels run to Panel $highest, past the " +
                        "${grid.columns}\u00d7${grid.rows} grid the remaining panels span, " +
                        "so where the missing panel was cannot be told."
                )
            }
        }

        // Which way round the grid reads on this imaging system.
        return when (val result = MosaicGrid.decideResult(angleDeg, candidates, imagingSystem)
            ?: error("chooseReading found one")) {

            is MosaicGrid.MosaicResult.Nina -> Classification.NinaSense(angleDeg, result.grid)

            is MosaicGrid.MosaicResult.Legacy -> legacyMirrored(angleDeg, result.grid)

            is MosaicGrid.MosaicResult.NearRightAngle -> Classification.NinaSense(angleDeg, result.grid)

            is MosaicGrid.MosaicResult.Ambiguous -> {
                val both = "Both ways round fit its panels at ${formatDegrees(angleDeg)}, the columns " +
                    "of one being the rows of the other"
                // This when covers every AmbiguityReason. FIELD_UNKNOWN and SENSOR_UNKNOWN share
                // the NEEDS_SENSOR_SIZE cause and differ only in the text.
                when (result.why) {
                    MosaicGrid.AmbiguityReason.FIELD_UNKNOWN -> indeterminate(
                        IndeterminateCause.NEEDS_SENSOR_SIZE,
                        "$both. It is a single row or column, so its one step's length " +
                            "against the camera's field tells them apart, and this imaging " +
                            "system does not state its whole optical train: enter its Focal " +
                            "length (mm), Pixel size (\u00b5m), Sensor width (px) and Sensor " +
                            "height (px) on the Imaging System page."
                    )
                    MosaicGrid.AmbiguityReason.SENSOR_UNKNOWN -> indeterminate(
                        IndeterminateCause.NEEDS_SENSOR_SIZE,
                        "$both. The sensor's shape tells them apart, and this imaging " +
                            "system states no sensor size: enter its Sensor width (px) and " +
                            "Sensor height (px) on the Imaging System page."
                    )
                    // olderSizingSense only picks the wording; the mosaic stays Indeterminate in
                    // either sense.
                    MosaicGrid.AmbiguityReason.OLDER_FIELD_SIZING -> indeterminate(
                        IndeterminateCause.OLDER_FIELD_SIZING,
                        "$both. Its steps (${String.format(Locale.ROOT, "%.3f", result.stepRatio)} wide " +
                            "to high) fit neither way round of this imaging system's sensor " +
                            "(${String.format(Locale.ROOT, "%.3f", result.sensorAspect)}), " +
                            "but they match the slightly narrower field an older NightFront sized " +
                            "mosaics with on these optics, " +
                            (if (result.olderSizingSense == MosaicGrid.Orientation.MIRROR)
                                "laid out mirrored against NINA" else "laid out as NINA lays it") +
                            ". NightFront no longer reads that sizing either way round, so it is " +
                            "not corrected from here and the NINA plugin will not frame it whole: " +
                            "frame it panel by panel, or create it again (same center, rotation " +
                            "and grid), which lays it out exactly as NINA does."
                    )
                    // The cause is the same on both branches; only the text differs, quoting the
                    // step in degrees or the step ratio.
                    MosaicGrid.AmbiguityReason.OTHER_CAMERA ->
                        // Without a step ratio the mosaic is a single row or column.
                        if (result.stepRatio == null) indeterminate(
                            IndeterminateCause.SENSES_AMBIGUOUS,
                            "$both. It is a single row or column, and its step " +
                                "(${String.format(Locale.ROOT, "%.3f\u00b0", result.stepDeg)}) is longer " +
                                "than this imaging system's field along either axis: it was laid out " +
                                "for another camera, or the optics on the Imaging System page are wrong."
                        )
                        else indeterminate(
                            IndeterminateCause.SENSES_AMBIGUOUS,
                            "$both, and its steps (${String.format(Locale.ROOT, "%.3f", result.stepRatio)} " +
                                "wide to high) fit neither way round of this imaging system's sensor " +
                                "(${String.format(Locale.ROOT, "%.3f", result.sensorAspect)}) at any overlap: " +
                                "it was laid out for another camera, or the sensor size on the Imaging System " +
                                "page is wrong."
                        )
                }
            }
        }
    }

    /**
     * positionAngleDeg keeps the stored angle, and the angle NINA would need sits beside it.
     */
    private fun legacyMirrored(angleNina: Double, grid: DragPreview): Classification.LegacyMirrored =
        Classification.LegacyMirrored(
            positionAngleDeg = angleNina,
            grid = grid,
            ninaAngleForStoredPanelsDeg = mirroredAngle(angleNina)
        )

    /** Names the mosaics an older NightFront laid out, for a notice; null when there are none. */
    fun describeLegacy(names: List<String>): String? {
        // With no names there is no notice at all, rather than an empty sentence.
        if (names.isEmpty()) return null
        val one = names.size == 1
        // A single name uses singular wording; several are each quoted and joined with ", ".
        val subject = if (one) "Mosaic \"${names[0]}\"" else "Mosaics ${names.joinToString(", ") { "\"$it\"" }}"
        return "$subject, laid out by an older NightFront, cannot be checked " +
            "against NINA: frame panel by panel, or create ${if (one) "it" else "each"} again."
    }

    /**
     * The angle NINA would need for a mirrored layout's stored panels: of 360° − A and
     * 180° − A, whichever lies closer to A.
     */
    fun mirroredAngle(angleNina: Double): Double {
        // Ties go to 360° − A because the test is strict. For A = 100, 260° lies 160° off and 80°
        // lies 20° off, so 80° is returned; for A = 45 both lie 90° off, so 315° is returned.
        val mirrored = MosaicGrid.normalizeDegrees(360.0 - angleNina)
        val alternate = MosaicGrid.normalizeDegrees(180.0 - angleNina)
        return if (Angles.angleDistance(angleNina, alternate) < Angles.angleDistance(angleNina, mirrored)) alternate else mirrored
    }

    private fun indeterminate(cause: IndeterminateCause, reason: String): Classification.Indeterminate =
        Classification.Indeterminate(cause, reason)

    /**
     * Locale.ROOT keeps a dot as the decimal mark whatever the device locale, so the text reads
     * the same everywhere.
     */
    private fun formatDegrees(deg: Double): String = String.format(Locale.ROOT, "%.1f\u00b0", deg)

    private fun formatDegreesPrecise(deg: Double): String = String.format(Locale.ROOT, "%.3f\u00b0", deg)
}
