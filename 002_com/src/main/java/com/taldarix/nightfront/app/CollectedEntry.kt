/*
 * Serializable record of frames collected for one target, filter and night.
 */
package com.taldarix.nightfront.app

import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be left out of decoded input.
 */
@Serializable
data class CollectedEntry(
    val target: String,
    val filter: String,
    val nightDate: String,
    val count: Int = 0,
    val exposureSeconds: Int = 0,
    val integrationSeconds: Int? = null,
    // Optional stable identity of the target.
    val targetId: String? = null,
)
