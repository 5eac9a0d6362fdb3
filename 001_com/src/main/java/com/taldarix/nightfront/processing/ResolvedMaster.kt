/*
 * Holds a master frame's header, location and acquisition settings, each setting nullable, plus
 * its frame sources by string key.
 */
package com.taldarix.nightfront.processing

data class ResolvedMaster(
    val header: FrameHeader,
    val location: FrameLocation,
    val gain: Int?,
    val offset: Int?,
    val readoutModeName: String?,
    val tempC: Int?,
    val exposureSec: Double?,
    val binning: String?,
    val filter: String?,
    val rotatorDeg: Double?,
    val sources: Map<String, FrameSource>,
) {
    val headerSummary get() = header.summary
}
