/*
 * Bundles the calibration jobs with their staging and result paths and optional settings into one
 * immutable value; only jobs and the two paths are required.
 */
package com.taldarix.nightfront.processing

import java.nio.file.Path

data class CalibrationRun(
    val jobs: List<CalibrationJob>,
    val stagingDirectory: Path,
    val resultPath: Path,
    val cosmetic: CalibrationCosmetic = CalibrationCosmetic.default,
    val photometry: Boolean = false,
    val integerResample: Int = 1,
)
