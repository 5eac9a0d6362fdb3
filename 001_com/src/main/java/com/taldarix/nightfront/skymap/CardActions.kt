package com.taldarix.nightfront.skymap

/**
 * Which card buttons to show for the current stack member, by capability.
 */
data class CardActions(
    val openOriginal: Boolean,
    val rebuildCopy: Boolean,
    val relink: Boolean,
    val resolve: Boolean,
    val solveOnline: Boolean,
    val acceptOffer: Boolean,
)
