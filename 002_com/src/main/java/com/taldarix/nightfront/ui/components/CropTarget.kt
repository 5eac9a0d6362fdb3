/*
 * Pairs a file path and zoom level with an origin and preview statistics whose source size sets
 * the area tested by containsRect. For example, origin x 10 and width 100 accept x=10, w=100.
 */
package com.taldarix.nightfront.ui.components

import com.taldarix.nightfront.processing.SensorStats
import java.nio.file.Path

internal class CropTarget(
    val path: Path,
    val level: ZoomLevel,
    val originX: Int,
    val originY: Int,
    val preview: SensorStats,
) {
    /** Whether the given rectangle lies fully inside this target's area. */
    fun containsRect(x: Int, y: Int, w: Int, h: Int): Boolean =
        x >= originX && y >= originY &&
            x + w <= originX + preview.sourceWidth &&
            y + h <= originY + preview.sourceHeight

}
