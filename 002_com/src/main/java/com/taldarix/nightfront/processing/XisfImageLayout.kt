package com.taldarix.nightfront.processing

/**
 * Geometry, sample format and attachment location of an XISF image, as read from its header.
 */
data class XisfImageLayout(
    val width: Int,
    val height: Int,
    val channels: Int,
    val sampleFormat: SampleType,
    private val colorSpace: String,
    val attachmentOffset: Long,
    val attachmentBytes: Int,
    val compression: XisfCompression?,
    val boundsLow: Double,
    val boundsHigh: Double,
    val cfaPattern: String?,
    val checksum: String?,
) {
    /**
     * For example, 4000 × 3000 × 3 channels gives 36,000,000 samples, and a 2-byte sample format
     * makes byteCount 72,000,000.
     */
    val sampleCount: Int get() = width * height * channels
    val byteCount: Int get() = sampleCount * sampleFormat.bytesPerSample
}
