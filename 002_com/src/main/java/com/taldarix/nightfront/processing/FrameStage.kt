package com.taldarix.nightfront.processing

/**
 * A stage of the frame pipeline.
 */
enum class FrameStage {
    /**
     * Reordering these entries changes their ordinals and the order of entries.
     */
    INBOX,
    ORIGINALS,
    CALIBRATED,
}
