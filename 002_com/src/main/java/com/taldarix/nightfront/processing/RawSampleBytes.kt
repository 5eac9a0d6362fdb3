package com.taldarix.nightfront.processing

/**
 * Explicit little-endian decoding of raw sample bytes. Each read names its width and
 * its byte weights; the bytes of one sample lie `item` positions apart.
 *
 * The deinterleave helpers rearrange a group's plane-contiguous bytes so that the bytes
 * of each sample end up adjacent.
 */
object RawSampleBytes {

    /** Two little-endian bytes, `item` apart, starting at `index`. */
    fun readUInt16(bytes: ByteArray, item: Int, index: Int): Int =
        (bytes[index].toInt() and 0xff) or
            ((bytes[item + index].toInt() and 0xff) shl 8)

    /** Signed 32: the bytes ARE the two's-complement result. */
    fun readInt32(bytes: ByteArray, item: Int, index: Int): Int =
        (bytes[index].toInt() and 0xff) or
            ((bytes[item + index].toInt() and 0xff) shl 8) or
            ((bytes[2 * item + index].toInt() and 0xff) shl 16) or
            ((bytes[3 * item + index].toInt() and 0xff) shl 24)

    /** Rearranges a plane group's bytes into `dest`, which must be at least as long. */
    fun deinterleaveInto(bytes: ByteArray, item: Int, dest: ByteArray) {
        // item is the sample width in bytes. With one byte per sample there is a single plane, so
        // the bytes are copied unchanged.
        require(item >= 1) { "item size $item" }
        require(dest.size >= bytes.size) { "destination of ${dest.size} bytes is smaller than ${bytes.size}" }
        if (item == 1) {
            System.arraycopy(bytes, 0, dest, 0, bytes.size); return
        }
        // For example, 8 bytes with item 4 give datum 2. Plane p's bytes at p*2 and p*2+1 go to
        // dest p and p+4.
        val datum = bytes.size / item
        for (plane in 0 until item) {
            val source = plane * datum
            var target = plane
            for (index in 0 until datum) {
                dest[target] = bytes[source + index]; target += item
            }
        }
        // When the size is not a multiple of item, the trailing bytes are copied to the same
        // offset. For example, 10 bytes with item 4 leave 2.
        val leftover = bytes.size - datum * item
        if (leftover > 0) System.arraycopy(bytes, datum * item, dest, datum * item, leftover)
    }

    fun deinterleave(bytes: ByteArray, item: Int): ByteArray {
        val out = ByteArray(bytes.size)
        deinterleaveInto(bytes, item, out)
        return out
    }
}
