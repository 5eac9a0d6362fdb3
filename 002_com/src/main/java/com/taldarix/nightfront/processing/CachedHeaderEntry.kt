package com.taldarix.nightfront.processing

import kotlinx.serialization.Serializable

/** Cached header for one frame file, stored with the file's size and modification time. */
@Serializable
data class CachedHeaderEntry(
    val size: Long,
    val mtimeMillis: Long,
    val header: CachedFrameHeader,
) {
    companion object {
        /**
         * Plain static field for Java callers, read without a getter.
         */
        @JvmField
        val subNameKey: Int = SubNameKeys.counterNamingVersion
    }
}
