/*
 * Serializable plan entry holding frames and imaging seconds for one target, filter and night.
 */
package com.taldarix.nightfront.app

import kotlinx.serialization.Serializable

@Serializable
data class NightAllocation(
    val nightIndex: Int,
    val target: String,
    val filter: String,
    val frames: Int,
    val imagingSeconds: Int,
)
