/*
 * Builds one verdict for each frame of every filter block, in block order and then frame order.
 * Each frame is tested against a fixed priority of run results: a registration refusal, then
 * absence from the surviving indices, then no master light for its filter, then an active
 * keep-best selection. Only a frame that clears all four is marked integrated. buildVerdicts does
 * the classification and verdictFor fills the record, storing outcome and stage by their ids.
 */
package com.taldarix.nightfront.processing

/**
 * Turns "what the run actually did" into per-frame verdicts. Never re-derives the
 * plan — every verdict below is a claim about what Siril did or refused to do, not
 * about what Nightfront predicted it would do.
 */
object FrameVerdictBuilder {

    fun buildVerdicts(
        light: String,
        blocks: List<FilterBlock>,
        survivingIndices: List<Int>,
        registrationRefusal: String?,
        filtersWithMaster: Set<String>,
        keepBestPercent: Int,
    ): List<FrameVerdict> {
        val surviving = survivingIndices.toHashSet()
        // Only 1 to 99 counts as an active keep-best, so 0, 100 or an out-of-range value lets
        // surviving frames reach INTEGRATED.
        val keepBestApplied = keepBestPercent in 1..99
        val verdicts = ArrayList<FrameVerdict>()
        for (block in blocks) {
            block.frames.forEachIndexed { offset, frame ->
                val absoluteIndex = block.fromIndex + offset
                // The first matching branch wins, so a dropped frame whose filter also lacks a
                // master is reported at REGISTER.
                verdicts += when {
                    // A registration refusal applies to every frame.
                    registrationRefusal != null -> verdictFor(
                        frame = frame, light = light, block = block,
                        outcome = ProcessingOutcome.UNKNOWN,
                        stage = PipelineStage.REGISTER,
                        reason = registrationRefusal,
                    )
                    absoluteIndex !in surviving -> verdictFor(
                        frame = frame, light = light, block = block,
                        outcome = ProcessingOutcome.FAILED,
                        stage = PipelineStage.REGISTER,
                        reason = "seqapplyreg dropped this frame — it did not survive registration",
                    )
                    block.filter !in filtersWithMaster -> verdictFor(
                        frame = frame, light = light, block = block,
                        outcome = ProcessingOutcome.UNKNOWN,
                        stage = PipelineStage.INTEGRATE,
                        reason = "no master light was produced for ${block.filter}",
                    )
                    keepBestApplied -> verdictFor(
                        frame = frame, light = light, block = block,
                        outcome = ProcessingOutcome.UNKNOWN,
                        stage = PipelineStage.INTEGRATE,
                        reason = "keep-best $keepBestPercent% selected frames inside Siril, " +
                            "which does not report which ones it kept",
                    )
                    else -> verdictFor(frame, light, block, ProcessingOutcome.INTEGRATED, null, null)
                }
            }
        }
        return verdicts
    }

    /**
     * In buildVerdicts, stage and reason are null only for INTEGRATED frames.
     */
    private fun verdictFor(
        frame: FrameHeader,
        light: String,
        block: FilterBlock,
        outcome: ProcessingOutcome,
        stage: PipelineStage?,
        reason: String?,
    ) = FrameVerdict(
        light = frame.path.toString(),
        group = light,
        filter = block.filter,
        outcome = outcome.id,
        leftAt = stage?.id,
        reason = reason,
        exposureSec = frame.exposureSec,
    )
}
