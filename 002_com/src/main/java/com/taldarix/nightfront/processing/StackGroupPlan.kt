package com.taldarix.nightfront.processing

import java.nio.file.Path

/**
 * One group's resolved stacking plan.
 **/
data class StackGroupPlan(
    val planned: PlannedStack,
    /** The group's label, e.g. "M31" / "M31.2". **/
    val label: String,
    /** The folder the group's masters are written to. **/
    val masterFolder: Path,
    /** The calibration level of this group's lights. **/
    val pixelSource: CalibrationLevel,
    /**
     * Wanted debayering form per filter block index.
     **/
    val wantedFormByBlock: Map<Int, Debayering>,
    /** Per filter block index, whether the original frames are CFA. **/
    val originalsCfaByBlock: Map<Int, Boolean>,
    /**
     * The group's plate-solve hint, or null.
     **/
    val solveHint: PlateSolveHint?,
)
