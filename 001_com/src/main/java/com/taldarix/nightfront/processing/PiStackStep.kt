/*
 * Holds one planned stacking step: its stage, label, optional filter, script and result paths, and
 * requirements.
 */
package com.taldarix.nightfront.processing

import java.nio.file.Path

data class PiStackStep(
    val stage: PiStage,
    val label: String,
    val filter: String?,
    val scriptPath: Path,
    val resultPath: Path,
    val requires: Set<PiStackRequirement>,
)
