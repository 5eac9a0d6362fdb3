package com.taldarix.nightfront.processing

import java.nio.file.Path

/** One output the run will produce. */
data class PlannedOutput(
    val block: FilterBlock,
    val outputName: String,
    /** Where Siril writes it inside the working directory. */
    private val sirilOutput: Path,
    /** Where the result is finally written. */
    private val finalOutput: Path,
) {
    /** The [StackOutput] for this planned output. */
    fun createOutput(): StackOutput =
        StackOutput.create(block, sirilOutput, finalOutput)
}
