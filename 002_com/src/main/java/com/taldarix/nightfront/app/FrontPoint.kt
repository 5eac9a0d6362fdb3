package com.taldarix.nightfront.app

import kotlinx.serialization.Serializable

/** A point on the front: utilization against quality. */
@Serializable
data class FrontPoint(
    val utilization: Double,
    val quality: Double,
)
