package com.taldarix.nightfront.skymap

/**
 * Title is the per-source heading shown above the acknowledgment text.
 */
data class SkyAcknowledgment(
    val title: String,
    /** The plain-text acknowledgment. */
    val text: String,
)
