package com.taldarix.nightfront.processing

/**
 * One group's lights, by filter block.
 **/
data class StackGroup(
    val key: StackGroupKey,
    val filterBlocks: List<FilterBlock>,
) {
    /**
     * This is recomputed on each access. Frames keep filter-block order, which decides firstLabel.
     */
    val allFrames: List<FrameHeader> get() = filterBlocks.flatMap { it.frames }

    /** The first non-blank object name among the group's frames, trimmed, or null. **/
    fun firstLabel(): String? = allFrames.firstNotNullOfOrNull { it.objectName?.trim()?.takeUnless(String::isEmpty) }
}
