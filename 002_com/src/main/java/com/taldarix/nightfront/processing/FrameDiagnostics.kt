package com.taldarix.nightfront.processing

import java.util.Locale
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * Broken-frame flagging: turns per-frame [FrameMeasurement]s into a list of "this frame has
 * issues" [Diagnosed] entries, naming which problems each frame shows (trails, banding, cloud
 * extinction, tilt, elongation). This does not modify any file; it only tells the user which
 * frames to look at and why.
 *
 * [findingsFor], the one private gate-logic function here, decides every [DiagnosisKind]'s
 * threshold, and both [labelsFor] and [diagnose] are derived from it.
 */
object FrameDiagnostics {

    /**
     * One kind of measured problem on a flagged frame, with its own human-readable [label].
     *
     * A frame can carry several of these at once. Carrying the kind alongside each reason string
     * lets anything that needs to filter by kind do so without parsing the human-readable text.
     */
    enum class DiagnosisKind(val label: String) {
        /**
         * Each label is free-standing text, separate from the lowercase fragments findingsFor
         * builds.
         */
        TRAILS("Trails"),
        ROW_BANDING("Row banding"),
        COLUMN_BANDING("Column banding"),
        CLOUD_EXTINCTION("Cloud extinction"),
        FWHM_TILT("FWHM tilt"),
        ELONGATED("Elongated one way"),
    }

    /**
     * Builds human-readable labels for every broken signal [findingsFor] emits for a frame, in a
     * fixed, deterministic order: the same checks, the same order.
     *
     * Derived via [findingsFor] rather than maintained as a second, parallel checklist, so this
     * text can never drift out of sync with the actual detection logic. Returns an empty list
     * when [measurement] is null or nothing crosses a threshold.
     */
    fun labelsFor(measurement: FrameMeasurement?): List<String> =
        findingsFor(measurement).map { it.second }

    /**
     * Checks every threshold on one frame and returns each finding as its [DiagnosisKind] plus
     * its own human-readable fragment. Empty for a null measurement or a frame with no findings.
     */
    private fun findingsFor(measurement: FrameMeasurement?): List<Pair<DiagnosisKind, String>> {
        if (measurement == null) return emptyList()

        // The order of the checks below fixes the order of reasons and kinds. That order does not
        // follow the enum's declaration order.
        val out = mutableListOf<Pair<DiagnosisKind, String>>()

        // A trail count of zero or below is not reported. Exactly one trail gets the singular
        // wording.
        measurement.trails?.let { trails ->
            if (trails >= 1) out += DiagnosisKind.TRAILS to (if (trails == 1) "1 trail" else "$trails trails")
        }
        atLeast(measurement.rowBanding, 0.10)?.let {
            out += DiagnosisKind.ROW_BANDING to "row banding ${formatDecimal(it)}"
        }
        atLeast(measurement.columnBanding, 0.10)?.let {
            out += DiagnosisKind.COLUMN_BANDING to "column banding ${formatDecimal(it)}"
        }
        atLeast(measurement.cloudExtinction, 0.15)?.let {
            out += DiagnosisKind.CLOUD_EXTINCTION to "cloud extinction ${formatDecimal(it)} mag"
        }
        // The sign of the tilt is ignored, so -0.23 flags just like 0.23 and both read as "FWHM
        // tilt 23%". NaN and infinities never flag.
        measurement.fwhmTilt?.takeIf { it.isFinite() && abs(it) >= 0.15 }?.let {
            out += DiagnosisKind.FWHM_TILT to "FWHM tilt ${(abs(it) * 100).roundToInt()}%"
        }
        val eccentricity = measurement.eccentricity
        val coherence = measurement.elongationCoherence
        // Both signals must pass together. Eccentric stars with low coherence do not flag, nor
        // does high coherence with eccentricity below 0.5.
        if (eccentricity != null && eccentricity.isFinite() && eccentricity >= 0.5
            && coherence != null && coherence.isFinite() && coherence >= 0.7
        ) {
            out += DiagnosisKind.ELONGATED to "stars elongated one way (coherence ${formatDecimal(coherence)})"
        }
        return out
    }

    /**
     * Reports, per frame, every broken signal worth showing the user.
     *
     * Advisory only: returns identities and reasons so the caller can tell the user which
     * frames to look at; it never opens a file for writing, moves one, or deletes one. Takes one
     * pass over [measurements]; frames without findings are left out, and the input's iteration
     * order is preserved.
     *
     * [Diagnosed.reasons] and [Diagnosed.kinds] are built together from the same findings, so
     * they can't drift out of sync with the detection logic.
     */
    fun diagnose(measurements: List<FrameMeasurement>): List<Diagnosed> =
        measurements.mapNotNull { pairs ->
            val findings = findingsFor(pairs)
            // Frames with no findings are dropped here rather than kept with empty lists, so every
            // Diagnosed always has at least one reason and one kind.
            if (findings.isEmpty()) return@mapNotNull null
            Diagnosed(
                fileName = fileNameOf(pairs.path),
                reasons = findings.map { it.second },
                path = pairs.path,
                kinds = findings.map { it.first },
            )
        }

    /**
     * Pairs a frame's identity with one reason string per broken signal found on it.
     *
     * [reasons] and [kinds] are two views of the same findings [findingsFor] returns for that
     * frame -- index `i` of [kinds] is the stable identity behind index `i` of [reasons].
     */
    data class Diagnosed(
        val fileName: String,
        val reasons: List<String>,
        val path: String,
        val kinds: List<DiagnosisKind>,
    )

    /** Renders [d] as `"{fileName} — {reasons joined with "; "}"`. */
    fun summaryOf(d: Diagnosed): String = "${d.fileName} — ${d.reasons.joinToString("; ")}"

    /**
     * True when at least one measurement in the batch came from real image analysis
     * (`measuredBy == "imageanalysis"`).
     */
    fun hasImageAnalysis(measurements: List<FrameMeasurement>): Boolean =
        measurements.any { it.measuredBy == "imageanalysis" }

    /** Count-only description of how many frames a filter has. */
    fun describeFrameCount(count: Int): String =
        if (count == 0) "None in this filter." else "$count frame(s) in this filter. Reported, not a limit."

    /**
     * The isFinite check is what keeps positive infinity out, since it would otherwise pass the >=
     * test. Null and NaN yield null.
     */
    private fun atLeast(value: Double?, min: Double): Double? =
        value?.takeIf { it.isFinite() && it >= min }

    /**
     * Locale.ROOT keeps '.' as the decimal separator whatever the default locale is, so 0.1 always
     * renders as "0.10".
     */
    fun formatDecimal(value: Double): String = "%.2f".format(Locale.ROOT, value)

    // Last path segment, accepting both '/' and '\' separators.
    fun fileNameOf(path: String): String =
        path.substringAfterLast('/').substringAfterLast('\\')
}
