package com.taldarix.nightfront.processing

import java.nio.file.Path

/**
 * One step of the stacking chain: its stage, an optional filter, the script it runs,
 * the file it writes its result to, and what it requires.
 */
data class PiStackStep(
    val stage: PipelineStage,
    val label: String,
    val filter: String?,
    val scriptPath: Path,
    val resultPath: Path,
    val requires: Set<Blocker>,
)
