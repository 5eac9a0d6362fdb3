/*
 * Holds one frame's draw counts (drawn, rotated-skipped, unreadable) and its loading,
 * field-too-wide and non-commercial flags.
 */
package com.taldarix.nightfront.ui.sky

/** Per-frame draw counts and status flags. */
data class FrameStats(
    val drawn: Int, val loading: Boolean, val fieldTooWide: Boolean,
    val rotatedSkipped: Int, val nonCommercial: Boolean, val unreadable: Int = 0,
)
{
    /**
     * Printed label is NinaFrame, not FrameStats.
     */
    override fun toString(): String = "NinaFrame(drawn=$drawn, loading=$loading, fieldTooWide=$fieldTooWide, rotatedSkipped=$rotatedSkipped, nonCommercial=$nonCommercial, unreadable=$unreadable)"
}
