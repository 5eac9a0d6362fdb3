package com.taldarix.nightfront.processing

/**
 * One sub-block of a split XISF data block: its stored and its uncompressed size. A sub-block
 * whose stored size equals its uncompressed size is stored raw.
 */
data class XisfSubblock(val compressedBytes: Int, val uncompressedBytes: Int) {
    val isStored: Boolean get() = compressedBytes == uncompressedBytes
}
