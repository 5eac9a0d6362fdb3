package com.taldarix.nightfront.ui.sky

import com.taldarix.nightfront.astro.ScreenPoint
import com.taldarix.nightfront.ui.BookingForm

/**
 * The NINA plan to draw: its settings, the framed targets, the primary point (if any), and the two display filters.
 */
internal class NinaPlan(
    val settings: BookingForm,
    /** The framed targets, in capture order. */
    val targets: List<ScreenPoint>,
    /** Where to draw and centre, if known. */
    val primary: ScreenPoint?,
    val nightVision: Boolean,
    val redLight: Boolean,
) {
    /** Either filter is on. */
    val usesFilter: Boolean
        get() = nightVision || redLight
}
