package com.taldarix.nightfront.processing

/**
 * One group's entry in StackExecution: its masters, stage results and frame verdicts.
 */
data class StackGroupExecution(
    val label: String,
    val masters: List<MasterResult>,
    val stages: List<StageResult>,
    /**
     * The group's per-frame verdicts.
     **/
    val verdicts: List<FrameVerdict>,
    /**
     * The intermediates kept from the run, or null when none were kept.
     **/
    val keptIntermediates: KeptIntermediates?,
)
