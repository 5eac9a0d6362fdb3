package com.taldarix.nightfront.remote

import com.taldarix.nightfront.processing.StackedMasterRecord
import kotlinx.serialization.Serializable

/**
 * A labelled group of stacked-master block facts, with an optional form.
 */
@Serializable
data class StackGroupFacts(
    val label: String,
    val blocks: List<StackedMasterRecord.BlockFacts>,
    val form: String? = null,
)
