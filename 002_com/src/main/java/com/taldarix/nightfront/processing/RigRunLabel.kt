package com.taldarix.nightfront.processing

import kotlinx.serialization.Serializable

/**
 * Serialized label of the rig a run was shot with: its id and its name.
 */
@Serializable
internal data class RigRunLabel(
    val rigId: String,
    val rigName: String,
)
