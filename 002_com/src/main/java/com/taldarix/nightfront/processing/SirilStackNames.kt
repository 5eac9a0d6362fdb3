package com.taldarix.nightfront.processing

import java.nio.file.Path

/**
 * The sequence names the stacking pipeline carries, in one place, so every stage's argv and every `.seq` agree on
 * what each file is called.
 */
data class SirilStackNames(
    /** The basename the frames are converted to. */
    val convertBasename: String,
    /** Convert's sequence. */
    val converted: String,
    /** The background-extracted sequence, or null when there is no extraction stage. */
    val backgroundExtracted: String?,
    /** The chain's registered sequence. */
    val applied: String,
) {
    /** [backgroundExtracted] when there is one, otherwise [converted]. */
    val backgroundOrConverted: String get() = backgroundExtracted ?: converted

    /** A sequence's `.seq` file under [workdir]. */
    fun resolveSeqPath(workdir: Path, seq: String): Path = workdir.resolve("$seq.seq")

    companion object {
        /**
         * Sequence names for [settings]. The background-extracted sequence exists only when frames are normalised.
         */
        fun fromSettings(settings: StackingSettings): SirilStackNames {
            // This is the convert basename plus a trailing underscore. Convertbasename below must
            // stay "light" to match.
            val converted = "light_"
            // Normalising adds a "bkg_" prefix, so the extraction stage yields "bkg_light_".
            val extracted = if (settings.normalizeFrames) "bkg_$converted" else null
            // Registration prefixes whichever sequence came last. That gives "r_bkg_light_" when
            // frames are normalised, otherwise "r_light_".
            return SirilStackNames(
                convertBasename = "light",
                converted = converted,
                backgroundExtracted = extracted,
                applied = "r_${extracted ?: converted}",
            )
        }
    }
}
