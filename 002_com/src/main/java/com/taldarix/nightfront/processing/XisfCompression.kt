package com.taldarix.nightfront.processing

/**
 * The compression of an XISF data block: the codec, optionally suffixed `+sh` for byte
 * shuffling, the uncompressed size, the item size, and the sub-blocks when the block is
 * split.
 */
data class XisfCompression(
    val codec: String,
    val uncompressedBytes: Int,
    val itemSize: Int,
    val subblocks: List<XisfSubblock>? = null,
) {
    /** The data is byte-shuffled (`+sh`). */
    val isShuffled: Boolean get() = codec.endsWith("+sh", ignoreCase = true)

    /** The codec name with the shuffling marker removed and case normalized. */
    val baseCodec: String get() = codec.lowercase().removeSuffix("+sh")
}
