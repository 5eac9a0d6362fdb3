package com.taldarix.nightfront.processing

import java.nio.file.Path

/**
 * One stacked master: the filter it belongs to, the declared frame index range
 * [declaredFromIndex]..[declaredToIndex], and where it is written.
 *
 * - [sirilOutput] is what Siril writes.
 * - [finalOutput] is where the master ends up.
 */
data class StackOutput(
    val filter: String,
    val declaredFromIndex: Int,
    val declaredToIndex: Int,
    val sirilOutput: Path,
    val finalOutput: Path,
) {
    /** Number of frames in the declared index range. */
    val frameCount: Int get() = declaredToIndex - declaredFromIndex + 1

    companion object {
        /**
         * The declared range is copied from the block, so frameCount is inclusive and ignores the
         * frames list. For example, fromIndex 5 and toIndex 9 give 5.
         */
        fun create(block: FilterBlock, sirilOutput: Path, finalOutput: Path): StackOutput =
            StackOutput(
                filter = block.filter,
                declaredFromIndex = block.fromIndex,
                declaredToIndex = block.toIndex,
                sirilOutput = sirilOutput,
                finalOutput = finalOutput,
            )
    }
}
