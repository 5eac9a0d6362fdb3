package com.taldarix.nightfront.model

/**
 * How one target moves: the target's id and the motion model that computes its position.
 */
data class MotionEntry(val targetId: String, val model: MotionModel)
