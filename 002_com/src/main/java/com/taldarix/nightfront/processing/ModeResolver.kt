package com.taldarix.nightfront.processing

import java.nio.file.Path

/**
 * Resolves the mode that applies to a given stack. Any mode other than 1 is only kept for
 * PixInsight comparisons, for valid modes, and when the stack is not forced to mode 1.
 */
object ModeResolver {
    /** The valid modes. */
    val validModes: List<Int> = listOf(1, 2, 3, 4)

    fun isValidMode(mode: Int): Boolean = mode in validModes

    fun isPixInsight(comparison: CalibrationTool): Boolean = comparison == CalibrationTool.PIXINSIGHT

    /**
     * Resolve the mode for a stack from the selected mode and comparison; a forced stack
     * always gets mode 1.
     */
    fun resolveMode(selectedMode: Int, comparison: CalibrationTool, forced: Boolean = false): Int {
        // Both early returns give 1, so modes 2–4 survive only for a non-forced PixInsight
        // comparison.
        if (forced) return 1
        if (!isPixInsight(comparison)) return 1
        // An out-of-range value such as 0 or 5 falls back to 1.
        return if (isValidMode(selectedMode)) selectedMode else 1
    }

    /**
     * Resolve the mode for a stack with a known [target]: an invalid mode becomes 1, and so does
     * any mode for a stack with a non-blank target that is not debayered.
     */
    fun resolveTarget(
        selectedMode: Int,
        target: String?,
        isPixInsightDebayered: Boolean
    ): Int {
        if (!isValidMode(selectedMode)) return 1
        // A null or blank target skips this check, so a valid mode passes through unchanged.
        if (!target.isNullOrBlank() && !isPixInsightDebayered) return 1
        return selectedMode
    }

    /** Resolve the mode for a queued calibrated stack from its recorded target name + forced flag. */
    fun resolveForBatch(
        selectedMode: Int,
        b: CalibrationJob
    ): Int = resolveTarget(selectedMode, b.bayerPattern, b.debayer)

    /** Resolve the mode for a calibration-tools run. */
    fun resolveForTool(
        selectedMode: Int,
        comparison: CalibrationTool,
        target: String?,
        isPixInsightDebayered: Boolean
    ): Int {
        // forced is left at its default of false, so only the comparison and validity narrow the
        // mode here.
        val requestedMode = resolveMode(selectedMode, comparison)
        // Only a Debayering.DEBAYERED result counts as debayered.
        val isDebayered =
            DebayerModeResolver.resolveMode(target, isPixInsightDebayered) == Debayering.DEBAYERED
        return resolveTarget(requestedMode, target, isDebayered)
    }

    /** Map stack paths to the mode resolved for their batch. */
    fun assignModes(
        defaultMode: Int,
        batches: List<CalibrationJob>
    ): Map<Path, Int> =
        batches.flatMap { b ->
            val mode = resolveForBatch(defaultMode, b)
            // toMap keeps the last entry for a path, so a path in two batches gets the later
            // batch's mode.
            b.lights.map { it to mode }
        }.toMap()

    /** Human-readable label like "1 (none)" or "2". */
    fun modeLabel(mode: Int): String = if (mode == 1) "1 (none)" else "$mode"
}
