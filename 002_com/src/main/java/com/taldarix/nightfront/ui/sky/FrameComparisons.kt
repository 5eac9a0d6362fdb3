package com.taldarix.nightfront.ui.sky

/**
 * A reservation id together with the label shown for it.
 */
internal data class FrameComparisons(
    val reservationId: String,
    val label: String
)
