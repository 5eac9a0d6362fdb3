package com.taldarix.nightfront.processing

/**
 * What [StackRangeResolver] worked out from the files, kept whole so the drop is
 * reported with a number and not only acted on.
 *
 * A null [refusal] means [ranges] can be trusted.
 */
data class StackRangeResolution(
    val ranges: List<StackFilterRange>,
    /** Frames the stacked sequence really holds. */
    val sequenceLength: Int,
    val droppedFrameCount: Int,
    val warnings: List<String>,
    /** Non-null when no honest range could be derived; [ranges] is then empty. */
    val refusal: String?,
    /**
     * Each survivor's 1-based index into the pre-registration converted set, in
     * the order the stacked sequence holds its frames. Empty when the
     * resolution was refused before the survivors were known; identity when
     * nothing was dropped.
     */
    val survivorPreIndices: List<Int> = emptyList(),
    /**
     * Why keep-best could not be applied to every range when it was asked for;
     * null when it was off or applied throughout.
     */
    val keepBestRefusal: String? = null,
) {
    /** True when there are ranges and no refusal. */
    val isUsable: Boolean get() = refusal == null && ranges.isNotEmpty()
}
