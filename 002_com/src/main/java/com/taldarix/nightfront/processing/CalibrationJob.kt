package com.taldarix.nightfront.processing

import java.nio.file.Path

/**
 * One batch job for the calibration stage: the light frames to calibrate, plus the
 * optional calibration masters applied to all of them.
 *
 * A job that debayers must carry its [bayerPattern].
 */
data class CalibrationJob(
    val lights: List<Path>,
    val masterBias: Path?,
    val masterDark: Path?,
    val masterFlat: Path?,
    val filter: String? = null,
    val bayerPattern: String? = null,
    val debayer: Boolean = false,
    val panel: String? = null,
    val binning: String? = null,
) {
    /**
     * Runs on every construction, copy() included, so no instance can ever debayer without a
     * pattern.
     */
    init {
        // Throws IllegalArgumentException; a pattern without debayer is still allowed.
        require(!(debayer && bayerPattern == null)) {
            "a job cannot debayer without a Bayer pattern - see CalibrationJob.debayer"
        }
    }
}
