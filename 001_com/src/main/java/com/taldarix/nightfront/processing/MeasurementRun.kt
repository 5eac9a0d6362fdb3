package com.taldarix.nightfront.processing

import java.nio.file.Path

/**
 * One queued measurement run: the frame set to measure and the path of the result CSV.
 */
data class MeasurementRun(
    val frames: List<Path>,
    val resultPath: Path,
)
