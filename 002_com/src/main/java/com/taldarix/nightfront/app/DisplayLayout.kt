package com.taldarix.nightfront.app

import java.awt.GraphicsEnvironment
import java.awt.Rectangle

/**
 * Screen-space reconciliation for remembered window frames.
 *
 * A saved frame is honored only while it meaningfully overlaps a currently attached
 * display and still fits that display; anything else yields null. A valid restored
 * frame is used exactly as saved.
 */
object DisplayLayout {
    /**
     * The restorable frame recorded in [data], or null when any of the four fields is absent.
     */
    fun readWindowBounds(data: AppPreferencesData): WindowBounds? {
        // All four fields are required; a partly saved frame is never restored.
        val originX = data.windowX ?: return null
        val originY = data.windowY ?: return null
        val width = data.windowWidth ?: return null
        val height = data.windowHeight ?: return null
        return WindowBounds(originX, originY, width, height)
    }

    /**
     * Attached screen bounds in screen-pixel space.
     * Empty when the screens cannot be queried, e.g. on a headless host.
     */
    fun getScreenBounds(): List<Rectangle> = try {
        // Throwable is caught so that a headless host yields an empty list instead of failing.
        GraphicsEnvironment.getLocalGraphicsEnvironment()
            .screenDevices
            .map { device -> device.defaultConfiguration.bounds }
    } catch (e: Throwable) {
        emptyList()
    }

    /**
     * The frame to restore given the attached [displays], or null.
     *
     * A frame is accepted when its overlap with the best-matching display is at least
     * 120x60 and the frame fits that display's size. Recorded frames under 640x480 are
     * rejected.
     */
    fun clampToDisplay(
        bounds: WindowBounds?,
        displays: List<Rectangle>,
    ): WindowBounds? {
        bounds ?: return null
        if (displays.isEmpty()) return null
        // Checked before display matching, so an undersized frame is rejected whatever the
        // screens.
        if (bounds.width < 640 || bounds.height < 480) return null
        val frame = Rectangle(bounds.x, bounds.y, bounds.width, bounds.height)
        // maxByOrNull keeps the first display among equal overlaps.
        val best = displays.maxByOrNull { display -> overlapArea(frame, display) } ?: return null
        val overlap = frame.intersection(best)
        // A frame touching no display scores 0 everywhere, so the first display is picked and the
        // empty intersection rejects it here.
        if (overlap.isEmpty) return null
        // For example, a frame with only 100 px showing horizontally is rejected.
        if (overlap.width < 120 || overlap.height < 60) return null
        // Only the size is compared with the display; the position is not clamped, so part of the
        // frame may stay off-screen.
        if (bounds.width > best.width || bounds.height > best.height) return null
        return bounds
    }

    /**
     * Long avoids Int overflow when width times height is large.
     */
    private fun overlapArea(
        rect: Rectangle,
        other: Rectangle,
    ): Long {
        val overlap = rect.intersection(other)
        if (overlap.isEmpty) return 0
        return overlap.width.toLong() * overlap.height.toLong()
    }
}
