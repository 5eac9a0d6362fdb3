package com.taldarix.nightfront.ui.components

import com.taldarix.nightfront.processing.FrameHeader
import java.nio.file.Path
import java.time.Instant

/** One frame in the blink set: its path, file name and header fields. */
data class BlinkFrame(
    val path: Path,
    val fileName: String,
    val filter: String?,
    val exposureSec: Double?,
    val dateObs: Instant?,
) {
    /**
     * Filter, exposure and observation time are copied from the header as they are and may be
     * null. Equality compares all five fields.
     */
    companion object {
        /** Builds a [BlinkFrame] from a frame header; the file name is empty when the path has none. */
        fun create(m: FrameHeader) = BlinkFrame(
            m.path,
            m.path.fileName?.toString().orEmpty(),
            m.filter,
            m.exposureSec,
            m.dateObs,
        )
    }
}
