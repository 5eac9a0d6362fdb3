package com.taldarix.nightfront.processing

import kotlinx.serialization.Serializable

/**
 * User-chosen master flat for one calibration group.
 *
 *   - [groupKey] identifies the group.
 *   - [master] is the source-id the user selected.
 *   - [lights] is the user-selected subset of lights; empty by default.
 */
@Serializable
data class FlatPick(
    val groupKey: String,
    val master: String,
    val lights: List<Long> = emptyList(),
)
