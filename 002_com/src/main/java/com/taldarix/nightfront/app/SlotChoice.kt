package com.taldarix.nightfront.app

/**
 * Where a planet's host goes among the placed targets: the [index] of the placed target it joins
 * (null when the caller appends it), that target's [separationDeg] from the host (0 when none), and
 * whether a target of the host's name stands [elsewhere] in the sky.
 */
data class SlotChoice(val index: Int?, val separationDeg: Double, val elsewhere: Boolean)
