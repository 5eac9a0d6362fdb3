package com.taldarix.nightfront.ui.sky

/** The detail the sky map's browser shows for a saved reservation: its id and the label it is shown under. */
data class FrameComparison(val reservationId: String, val label: String)
