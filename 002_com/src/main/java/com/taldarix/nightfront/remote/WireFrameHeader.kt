/*
 * Converts frame headers to and from a serializable wire form that carries only a subset of
 * fields. fromMetadata builds the wire value and toMetadata rebuilds a FrameHeader from it, so a
 * round trip loses every field not listed here.
 */
package com.taldarix.nightfront.remote

import com.taldarix.nightfront.processing.FrameHeader
import com.taldarix.nightfront.processing.FrameKind
import com.taldarix.nightfront.processing.ImageFormat
import java.nio.file.Path
import java.time.Instant
import kotlinx.serialization.Serializable

/**
 * Holds format as the enum constant's name string rather than the enum itself.
 */
@Serializable
data class WireFrameHeader(
    val format: String,
    val filter: String?,
    val objectName: String?,
    val exposureSec: Double?,
    val gain: Int?,
    val offset: Int?,
    val binX: Int?,
    val binY: Int?,
    val bayerPattern: String?,
) {
    /**
     * Fields absent from the wire become null, and the frame is always a non-master LIGHT frame.
     * An unparseable or null capturedAt yields a null dateObs instead of throwing.
     */
    fun toMetadata(path: Path, capturedAt: String?): FrameHeader = FrameHeader(
        path = path,
        // Unknown format names fall back to FITS
        format = ImageFormat.entries.firstOrNull { it.name == format } ?: ImageFormat.FITS,
        imageType = FrameKind.LIGHT,
        isMaster = false,
        filter = filter,
        exposureSec = exposureSec,
        gain = gain,
        offset = offset,
        egain = null,
        readoutModeName = null,
        setTempC = null,
        ccdTempC = null,
        rotatorDeg = null,
        objectRotDeg = null,
        dateObs = capturedAt?.let { runCatching { Instant.parse(it) }.getOrNull() },
        binX = binX,
        binY = binY,
        objectName = objectName,
        instrument = null,
        rawImageType = null,
        bayerPattern = bayerPattern,
    )

    companion object {
        // Writes format by enum name, which is exactly what toMetadata matches against.
        fun fromMetadata(m: FrameHeader) = WireFrameHeader(
            format = m.format.name,
            filter = m.filter,
            objectName = m.objectName,
            exposureSec = m.exposureSec,
            gain = m.gain,
            offset = m.offset,
            binX = m.binX,
            binY = m.binY,
            bayerPattern = m.bayerPattern,
        )
    }
}
