package com.taldarix.nightfront.processing

import java.nio.file.Path

object CalibrationFolderDetector {
    // Calibration-type folder names, matched against a whole name token.
    private val CALIBRATION_TYPES: Set<String> = setOf(
        "FLAT",
        "FLATS",
        "DARK",
        "DARKS",
        "BIAS",
        "BIASES",
        "DARKFLAT",
        "DARKFLATS",
        "FLATDARK",
        "FLATDARKS",
    )

    // Separators between tokens of a path component.
    private val SEPARATOR_PATTERN = Regex("[_.-]+")

    /**
     * Returns the first path component that has a dash/underscore/dot-separated
     * token matching a calibration-type name (with a trailing `\` unless it is the
     * last component), or `null` if there is none.
     */
    fun findCalibrationFolder(path: Path): String? {
        val nameCount = path.nameCount
        // Components are scanned from the root toward the file name, so the outermost match wins.
        // The root itself is not among them.
        for (i in 0 until nameCount) {
            val comp = path.getName(i).toString()
            // Runs of separators split the name, so "M31_Flats-Ha" gives a "Flats" token, while
            // "Flatfield" matches nothing.
            val tokens = comp.split(SEPARATOR_PATTERN)
            if (tokens.any { it.uppercase() in CALIBRATION_TYPES }) {
                // The backslash is added whatever the platform separator is.
                return if (i < nameCount - 1) "$comp\\" else comp
            }
        }
        return null
    }
}
