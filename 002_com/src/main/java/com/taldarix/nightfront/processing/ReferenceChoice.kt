package com.taldarix.nightfront.processing

/** The frame chosen as the registration reference and the reasons for the choice. */
data class ReferenceChoice(
    /** Most stars; on ties the first one in the list. */
    val candidate: FrameRef,
    /** The smallest binning among frames with known star counts; null when none of them has a binning. */
    val binning: Int?,
    /** Frames with a known star count at that binning — the selector's inputs. */
    val consideredCount: Int,
    /** True when another frame tied the chosen one on star count. */
    val decidedByTieBreak: Boolean
)
