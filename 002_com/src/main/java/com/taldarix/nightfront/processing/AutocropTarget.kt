package com.taldarix.nightfront.processing

import java.nio.file.Path

/**
 * One filter's entry in an AutocropRun's targets list.
 */
data class AutocropTarget(
    val filter: String,
    val master: Path,
    val rejectionMap: Path,
    val croppedOutput: Path,
    // The drizzled master and its cropped counterpart, when there is one.
    val drizzleMaster: Path?,
    val drizzleCroppedOutput: Path?,
)
