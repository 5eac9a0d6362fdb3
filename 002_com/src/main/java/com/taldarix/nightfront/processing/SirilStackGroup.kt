package com.taldarix.nightfront.processing

import java.nio.file.Path

/**
 * One group of frames that is stacked into its masters.
 *
 * [label] exists only so the log lines are readable.
 *
 * [workdir] is the one directory every stage of the group runs in; each stage reads the previous stage's output
 * back from it.
 *
 * [stages] is one [SirilStackStage] per Siril invocation, in the order they run. It is never empty.
 *
 * [masters] lists the outputs the group produces.
 */
data class SirilStackGroup(
    val label: String,
    val workdir: Path,
    val stages: List<SirilStackStage>,
    val masters: List<StackOutput>,
    /** Optional hook invoked with [workdir]. */
    val stamp: ((Path) -> Unit)? = null,
    /** The pipeline stages, in the order Siril runs them. */
    val pipeline: List<PipelineStage> = StackStages.shortPipeline,
    /**
     * Linear upsample factor of the frames (2 = twice the pixels on a side). `1.0` when the frames were converted
     * whole; never below that.
     */
    val drizzleFactor: Double = 1.0,
    /** Whether this group's frames are drizzled. */
    val drizzling: Boolean = false,
    /** Whether the workdir is kept. */
    val keepWorkdir: Boolean = false,
    /** Byte count of the input frames to use instead of measuring them, or `null` to measure them. */
    val inputBytesOverride: Long? = null,
    /** Maps a master to the path it lands at, or `null`. */
    val landingPathFor: ((StackOutput) -> Path)? = null,
) {

    // A group with no stages would record every master failed and explain nothing.
    init {
        // Checked first because, on an empty list, the two all-checks below would pass vacuously
        // and the group would look valid.
        require(stages.isNotEmpty()) { "a stacking group with no stages would record every master failed and explain nothing" }
    }

    /**
     * The drizzle factor is a linear upsample, so a value below 1 would ask the budget for less disk than the frames
     * already use.
     */
    init {
        // Exactly 1.0 passes. A factor of 2.0 means four times the pixels in each frame, since it
        // applies to both sides.
        require(drizzleFactor >= 1.0) {
            "drizzleFactor is a LINEAR UPSAMPLE (2 = twice the pixels on a side), never a scale factor: $drizzleFactor " +
                "would ask the budget for less disk than the frames already use"
        }
    }

    /**
     * Every stage reads the previous stage's output back from [workdir]. A stage with its own workdir would convert an
     * empty directory.
     */
    init {
        // Path equality compares the paths as given, so every stage must carry the same path
        // value, not just one that leads to the same directory.
        require(stages.all { it.job.workdir == workdir }) {
            "every stage of a stacking group must share ONE workdir — a stage with its own would convert an empty " +
                "directory and the failure would read as a Siril error"
        }
    }

    /**
     * Only the last stage of a group may delete the shared workdir; otherwise a later stage would find it gone.
     */
    init {
        // A single-stage group passes trivially. The last stage may clean up or keep the workdir.
        require(stages.dropLast(1).all { !it.job.cleanupWorkdir }) {
            "every stage but the last must set cleanupWorkdir = false — otherwise the shared workdir is deleted out " +
                "from under the next siril-cli invocation"
        }
    }
}
