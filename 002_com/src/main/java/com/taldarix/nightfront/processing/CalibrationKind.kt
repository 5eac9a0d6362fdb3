package com.taldarix.nightfront.processing

/**
 * Calibration frame kind with its lower-case label.
 */
enum class CalibrationKind(val label: String) {
    /**
     * Each label is its constant's name in lower case.
     */
    FLAT("flat"),
    DARK("dark"),
    BIAS("bias")
}
