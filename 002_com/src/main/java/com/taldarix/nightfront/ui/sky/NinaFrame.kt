package com.taldarix.nightfront.ui.sky

/**
 * What [NinaCache.draw] did this frame.
 */
internal data class NinaFrame(
    /** How many tiles were actually composited this frame. */
    val drawn: Int,
    /** The scan is pending or running, or some visible tile is still loading. */
    val loading: Boolean,
    /** The view is too wide for the tiles to be drawn. */
    val fieldTooWide: Boolean,
    /** Visible tiles the selection skipped. */
    val rotatedSkipped: Int,
    /** The scanned cache's non-commercial flag. */
    val nonCommercial: Boolean,
    /** Paths whose pixels couldn't be loaded. */
    val unreadable: Int = 0,
)
