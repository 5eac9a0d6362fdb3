package com.taldarix.nightfront.ui

/** One step of a flash sequence: the alpha to reach and its duration in
 *  milliseconds. */
data class FlashStep(val targetAlpha: Float, val millis: Int)
