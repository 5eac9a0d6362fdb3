package com.taldarix.nightfront.processing

/**
 * The calibration state of the frames being processed.
 */
enum class CalibrationLevel(
    val id: String,
    val label: String,
    /** True for CFA mosaic frames. */
    val isCfaMosaic: Boolean = false,
    /** True when the frames' pixels may change through calibration. */
    val pixelsCanChange: Boolean = false,
) {
    UNCALIBRATED_ORIGINAL("uncalibrated", "uncalibrated originals"),
    UNCALIBRATED_CFA("uncalibrated-cfa", "uncalibrated CFA mosaics", isCfaMosaic = true),
    CALIBRATED_RGB("calibrated-rgb", "calibrated lights", pixelsCanChange = true),
    CALIBRATED_CFA("calibrated-cfa", "calibrated CFA mosaics", isCfaMosaic = true, pixelsCanChange = true),

    /**
     * This semicolon ends the entry list; Kotlin requires it because a companion object follows
     * the entries.
     */
    ;

    companion object CalibrationLevelLookup
}

/** The name the measurement and stacking callers give [CalibrationLevel]. */
typealias PixelSource = CalibrationLevel
