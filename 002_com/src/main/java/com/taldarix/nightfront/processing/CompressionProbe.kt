package com.taldarix.nightfront.processing

import java.nio.file.Path

/**
 * What a compression probe found about the frames in a capture run.
 */
sealed class CompressionProbe {
    /** The probe could not be made; [reason] says why. */
    data class Unavailable(val reason: String) : CompressionProbe()

    /**
     * The frames are already compressed with [codec]: their uncompressed and stored sizes.
     */
    data class AlreadyCompressed(
        val codec: String,
        val uncompressedBytes: Long,
        val storedBytes: Long,
    ) : CompressionProbe()

    /**
     * A sampled file compressed by [compressedFraction] of its own size; an estimate for the run.
     */
    data class Estimated(
        val sampledFile: Path,
        val sampleBytes: Long,
        val compressedFraction: Double,
    ) : CompressionProbe()
}
