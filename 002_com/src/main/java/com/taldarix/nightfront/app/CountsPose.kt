package com.taldarix.nightfront.app

import kotlinx.serialization.Serializable

/** One pose (position + sky rotation) of one frame. */
@Serializable
data class CountsPose(
    val raDeg: Double,
    val decDeg: Double,
    val rotationDeg: Double,
)
