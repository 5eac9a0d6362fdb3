package com.taldarix.nightfront.processing

import java.nio.file.Files
import java.nio.file.Path

/**
 * Estimates the bytes a stack will write and checks them against the usable
 * space at a folder.
 **/
object DiskSpaceBudget {
    /**
     * The working set a stack will write, in bytes: each frame's size times
     * the sum of every stage's [PipelineStage.bytesMultiplier], plus 10 %
     * metadata slack.
     **/
    fun estimateBytes(
        frameBytes: Long,
        frames: List<PipelineStage>,
        drizzleFactor: Double,
        compressed: Boolean,
        debayered: Boolean,
        keepOriginals: Boolean,
    ): Long {
        // A factor of 1.0 means no drizzle; anything below it is refused here rather than
        // estimated.
        require(drizzleFactor >= 1.0) {
            "a drizzle factor below 1 is a downscale, which this budget does not model: $drizzleFactor"
        }
        val multiplier = frames.sumOf { stage ->
            stage.bytesMultiplier(drizzleFactor, compressed, debayered, keepOriginals)
        }
        // With 50,000,000-byte frames and multipliers summing to 3.0, the estimate is 165,000,000
        // bytes. An empty stage list gives 0.
        return Math.round(frameBytes * multiplier * 1.1)
    }

    /**
     * The estimate against the usable space at [path]; a failed lookup of the
     * free space yields [DiskSpaceCheck.Unknown].
     **/
    fun checkSpace(
        path: Path,
        frameBytes: Long,
        frames: List<PipelineStage>,
        drizzleFactor: Double = 1.0,
        compressed: Boolean = false,
        debayered: Boolean = false,
        keepOriginals: Boolean = true,
    ): DiskSpaceCheck {
        val estimated = estimateBytes(
            frameBytes = frameBytes,
            frames = frames,
            drizzleFactor = drizzleFactor,
            compressed = compressed,
            debayered = debayered,
            keepOriginals = keepOriginals,
        )
        // Any exception from the lookup, such as a missing folder, becomes Unknown rather than
        // propagating.
        return runCatching { Files.getFileStore(path).usableSpace }.fold(
            onSuccess = { available ->
                if (available >= estimated) {
                    // Exactly enough free space counts as sufficient.
                    DiskSpaceCheck.Sufficient(neededBytes = estimated, usableBytes = available)
                } else {
                    DiskSpaceCheck.TooLittle(neededBytes = estimated, usableBytes = available)
                }
            },
            onFailure = { error ->
                DiskSpaceCheck.Unknown(neededBytes = estimated, reason = error.message ?: error.javaClass.simpleName)
            },
        )
    }
}
