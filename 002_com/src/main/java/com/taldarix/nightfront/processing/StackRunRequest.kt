package com.taldarix.nightfront.processing

import java.nio.file.Path

/** A resolved stacking run, ready to execute. */
data class StackRunRequest(
    val engine: CalibrationTool,
    val settings: StackingSettings,
    val groups: List<StackGroupPlan>,
    val runDir: Path,
    val frameSelectionGate: LimitChooser?,
) {
    /** Total number of frames across all groups. */
    fun countFrames(): Int = groups.sumOf { g -> g.planned.group.allFrames.size }
}
