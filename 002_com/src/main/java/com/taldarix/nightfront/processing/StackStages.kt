package com.taldarix.nightfront.processing

/**
 * The stage presets.
 */
object StackStages {

    /** The short pipeline. */
    val shortPipeline: List<PipelineStage> = listOf(
        PipelineStage.STAGE_INPUTS,
        PipelineStage.CONVERT,
        PipelineStage.BACKGROUND_EXTRACTION,
        PipelineStage.REGISTER,
        PipelineStage.APPLY_REGISTRATION,
        PipelineStage.INTEGRATE,
    )

    /**
     * The full pipeline, in order.
     */
    val fullPipeline: List<PipelineStage> = listOf(
        PipelineStage.STAGE_INPUTS,
        PipelineStage.MEASURE,
        PipelineStage.SELECT_FRAMES,
        PipelineStage.DEBAYER,
        PipelineStage.REGISTER,
        PipelineStage.APPLY_REGISTRATION,
        PipelineStage.NORMALIZE_REFERENCE,
        PipelineStage.NORMALIZE,
        PipelineStage.INTEGRATE,
        PipelineStage.DRIZZLE_INTEGRATE,
        PipelineStage.AUTOCROP,
        PipelineStage.PLATE_SOLVE,
    )
}
