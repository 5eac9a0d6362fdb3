package com.taldarix.nightfront.remote

import kotlinx.serialization.Serializable

/**
 * Wire form of one frame: its addressing [path] and the optional observation date [dateObs].
 */
@Serializable
data class WireFrame(val path: TreePath, val dateObs: String?)
