package com.taldarix.nightfront.processing

import java.nio.file.Path
import java.util.Locale

/**
 * Registration-residual summary of a run's registered frames, in reference
 * pixels.
 */
data class RegistrationResiduals(
    /** Median residual of the summarized frames, in pixels. */
    val medianPx: Double,
    /** The worst (largest) residual, in pixels. */
    val maxPx: Double,
    /** Fewest matched star pairs any summarized frame reported, or null when none did. */
    val fewestPairs: Int?,
    /** Number of registered frames summarized. */
    val frames: Int,
) {
    /**
     * One human line, e.g.
     * "registration residual median 0.87 px, max 1.40 px; fewest pairs 42
     * (5 frames)".
     */
    fun summary(): String {
        val base = "registration residual median ${formatPx(medianPx)} px, " +
            "max ${formatPx(maxPx)} px"
        val pairs = fewestPairs?.let { "; fewest pairs $it" }.orEmpty()
        val count = "($frames ${if (frames == 1) "frame" else "frames"})"
        return if (pairs.isEmpty()) "$base $count" else "$base$pairs $count"
    }

    companion object {
        /**
         * Locale.ROOT keeps the decimal point a period, so the summary reads "0.87" whatever the
         * default locale is.
         */
        private fun formatPx(value: Double): String = String.format(Locale.ROOT, "%.2f", value)

        /**
         * Summarizes the frames that registered with a finite residual, leaving
         * out the [reference] frame itself; null when no frame qualifies.
         */
        fun fromFrames(frames: List<RegisteredFrame>, reference: Path?): RegistrationResiduals? {
            val normalizedReference = reference?.normalize()
            val measured = frames.filter { frame ->
                if (frame.ok && frame.output != null && frame.rmsError?.isFinite() == true) {
                    if (normalizedReference != null) {
                        // A path that fails to parse gives null, which never equals the reference,
                        // so that frame stays in.
                        runCatching { Path.of(frame.input).normalize() }.getOrNull() != normalizedReference
                    } else {
                        true
                    }
                } else {
                    false
                }
            }
            if (measured.isEmpty()) {
                return null
            }
            // Non-null here: the filter admitted only frames with a finite residual.
            val residuals = measured.map { it.rmsError!! }.sorted()
            val middle = residuals.size / 2
            // E.g. [0.8, 1.0, 1.4] gives 1.0; [0.8, 1.0, 1.2, 1.4] gives (1.0 + 1.2) / 2 = 1.1.
            val median = if (residuals.size % 2 == 1) {
                residuals[middle]
            } else {
                (residuals[middle - 1] + residuals[middle]) / 2.0
            }
            val max = residuals.last()
            // Frames without a pair count are skipped; null when none has one.
            val fewestPairs = measured.mapNotNull { it.totalPairMatches }.minOrNull()
            return RegistrationResiduals(median, max, fewestPairs, measured.size)
        }
    }
}
