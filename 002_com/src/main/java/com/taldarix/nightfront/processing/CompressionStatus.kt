package com.taldarix.nightfront.processing

/**
 * How a file states the compression of its data: [Absent], [Stated] with the codec and
 * uncompressed size, or [Unreadable] with the reason.
 */
sealed class CompressionStatus {
    object Absent : CompressionStatus()
    /**
     * A Long, so stated sizes beyond Int.MAX_VALUE are kept, unlike XisfCompression.
     */
    data class Stated(val codec: String, val uncompressedBytes: Long) : CompressionStatus()
    data class Unreadable(val reason: String) : CompressionStatus()
}
