package com.taldarix.nightfront.move

import kotlinx.serialization.Serializable

/** One root of a move: its [id], its [kind] and its [path]. */
@Serializable
data class MoveRoot(val id: String, val kind: String, val path: String)
