package com.taldarix.nightfront.remote

import kotlinx.serialization.Serializable

/**
 * What the prepare step learned about the workspace.
 *
 * @property path the chosen engine/data root.
 * @property freeBytes free space at [path], or `null` when it is unknown.
 */
@Serializable
public data class WorkspaceFacts(
    public val path: String,
    public val freeBytes: Long?,
)
