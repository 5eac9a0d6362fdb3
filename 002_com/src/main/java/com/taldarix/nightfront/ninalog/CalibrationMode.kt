/*
 * Lists two modes, SIMULATOR and CALIBRATION_ONLY, carrying no data.
 */
package com.taldarix.nightfront.ninalog

enum class CalibrationMode {
    SIMULATOR,
    CALIBRATION_ONLY,
}
