package com.taldarix.nightfront.ui.components

/**
 * The preview viewport: which [ZoomLevel] is showing and the centre of the crop window in
 * source pixels.
 */
data class Viewport(
    val level: ZoomLevel = ZoomLevel.FIT,
    val centerXSrc: Float = 0f,
    val centerYSrc: Float = 0f,
) {
    /**
     * Follows the level alone; the centre coordinates do not affect it.
     */
    val isZoomed: Boolean get() = level.zoomed

    /** True while neither centre coordinate has been set above zero. */
    val isOrigin: Boolean get() = centerXSrc <= 0f && centerYSrc <= 0f
}
