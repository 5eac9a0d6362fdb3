package com.taldarix.nightfront.ui.components

import com.taldarix.nightfront.processing.SensorStats
import java.nio.file.Path

/**
 * containsRect allows edges that touch: with originX 0 and sourceWidth 100, x 90 with w 10 fits.
 */
private class CropTarget(
    val path: Path,
    val source: LeftoverFile,
    val originX: Int,
    val originY: Int,
    val size: SensorStats,
) {
    /** Whether the given rectangle lies fully inside this target's area. */
    fun containsRect(x: Int, y: Int, w: Int, h: Int): Boolean =
        x >= originX && y >= originY &&
            x + w <= originX + size.sourceWidth &&
            y + h <= originY + size.sourceHeight

}
