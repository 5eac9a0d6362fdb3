package com.taldarix.nightfront.compile

import com.taldarix.nightfront.model.ImagingBlock

/** Per-block numbers and warnings from compiling a manual plan. */
data class ManualBlockDiagnostic(
    /** Frames the pass actually emitted; 0 for a rejected block. */
    val framesEmitted: Int,
    /** Seconds of emitted imaging slots. */
    val imagedSec: Long,
    /** Seconds of non-imaging slots the pass emitted. */
    val overheadSec: Long,
    /**
     * Seconds from the end of the last emitted slot (or the block start, if
     * nothing was emitted) to the block end.
     */
    val idleTailSec: Long,
    /** Remaining demand per imaging block at the pass's start point. */
    val remainingAtStart: Map<ImagingBlock, Double>,
    val warnings: List<BlockWarning>,
    /**
     * Schedule slot indices the block emitted; rejected diagnostics carry
     * the empty range.
     */
    val slotIndices: IntRange = IntRange.EMPTY,
)
