package com.taldarix.nightfront.processing

import java.nio.file.Path

/**
 * One frame's paths through a Siril run.
 */
data class SirilFrame(
    /** The frame handed to Siril. */
    val input: Path,
    /** Where Siril saves its output for this frame. */
    val sirilOutput: Path,
    /** Where the output ends up once the run has finished. */
    val finalOutput: Path
)
