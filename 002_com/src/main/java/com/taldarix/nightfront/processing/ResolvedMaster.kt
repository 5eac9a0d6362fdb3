package com.taldarix.nightfront.processing

/**
 * A master frame with its header resolved, together with the fields resolved
 * from it.
 */
data class ResolvedMaster(
    val header: FrameHeader,
    val location: FileLocation,
    val gain: Int?,
    val offset: Int?,
    val readoutModeName: String?,
    val tempC: Int?,
    val exposureSec: Double?,
    val binning: String?,
    val filter: String?,
    val rotatorDeg: Double?,
    /** Where each resolved field came from. */
    val sources: Map<String, HeaderGroup>,
) {
    /**
     * Always read from the header, so it cannot disagree with the header it came from.
     */
    val frameType: FrameKind
        get() = header.imageType

    /** The calibration type, as the masters tree and the library name it: [frameType]. */
    val calibration: FrameKind
        get() = frameType
}
