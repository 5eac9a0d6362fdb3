package com.taldarix.nightfront.ui.sky

/** Whether a frame is created, opened, or either. */
internal enum class FrameMode {
    CREATE,
    OPEN,
    /**
     * Allows both creating and opening a frame.
     */
    EITHER
}
