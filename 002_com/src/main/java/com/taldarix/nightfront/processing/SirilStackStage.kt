package com.taldarix.nightfront.processing

/**
 * A pipeline stage together with the Siril job that stacks it.
 */
data class SirilStackStage(
    val stage: PipelineStage,
    val job: SirilJob,
    /** Optional note to show after the stage. */
    val noteAfter: (() -> String?)?,
) {
    /**
     * Construction fails with IllegalArgumentException rather than building a stage whose guard
     * passes everything.
     */
    init {
        require(job.conversionReceipt == null || job.conversionInputCount != null) {
            "a stacking stage that declares a conversion receipt must also state " +
                "conversionInputCount — otherwise the guard checks the receipt against " +
                "zero produced frames and passes everything"
        }
    }
}
