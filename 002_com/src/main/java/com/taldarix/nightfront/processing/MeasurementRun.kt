package com.taldarix.nightfront.processing

import java.nio.file.Path

/**
 * One frame-processing run: the frames to process, where the result goes, the capabilities
 * to use, and a string per frame path.
 */
data class MeasurementRun(
    /** Frame paths, in order. */
    val frames: List<Path>,
    /** Where to write the result file. */
    val resultPath: Path,
    val capabilities: PixInsightCapabilities,
    /** One string per frame, keyed by path. */
    val setOf: Map<Path, String>,
)
