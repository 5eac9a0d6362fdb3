/*
 * Returns a user-facing reason a stack cannot run on another machine, or null when it can.
 */
package com.taldarix.nightfront.remote

import com.taldarix.nightfront.processing.CalibrationTool
import com.taldarix.nightfront.processing.LimitMode
import com.taldarix.nightfront.processing.StackingSettings

object Resolver {
    fun remoteBlockReason(tool: CalibrationTool, settings: StackingSettings): String? {
        if (tool != CalibrationTool.PIXINSIGHT) return null
        if (!settings.frameSelectionEnabled) return null
        // Blocking needs all three: the PixInsight tool, frame selection enabled, and a manual
        // mode; failing any check returns null.
        if (LimitMode.fromId(settings.frameSelectionMode) != LimitMode.MANUAL) return null
        return "This stack cannot run on another machine: frame selection is set to manual review, " +
            "and the review dialog can only open here. Switch frame selection to automatic " +
            "(Processing › Settings › Stacking), turn it off, or stack on this machine."
    }
}
