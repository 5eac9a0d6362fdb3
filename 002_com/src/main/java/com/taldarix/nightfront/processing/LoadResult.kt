/*
 * Result of loading a frame: either its levels or the reason it could not be read.
 */
package com.taldarix.nightfront.processing

sealed class LoadResult {
    data class Ok(val levels: FrameLevels) : LoadResult()
    data class Unreadable(val reason: String) : LoadResult()
}
