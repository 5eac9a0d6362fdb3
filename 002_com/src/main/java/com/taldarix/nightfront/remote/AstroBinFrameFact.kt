package com.taldarix.nightfront.remote

import com.taldarix.nightfront.processing.FrameHeader
import com.taldarix.nightfront.processing.FrameKind
import com.taldarix.nightfront.processing.ImageFormat
import java.nio.file.Path
import java.time.Instant
import kotlinx.serialization.Serializable

/**
 * Every field defaults to null, so absent keys decode as unknown.
 */
@Serializable
data class AstroBinFrameFact(
    private val exposureSec: Double? = null,
    private val filter: String? = null,
    private val binX: Int? = null,
    private val binY: Int? = null,
    private val gain: Int? = null,
    private val setTempC: Double? = null,
    // Observation time as epoch milliseconds.
    private val dateObsMillis: Long? = null,
) {
    /**
     * An unparsable sourcePath becomes an empty path rather than failing. Format and kind are
     * fixed, it is not a master, and what the fact doesn't carry stays null.
     */
    fun toFrame(sourcePath: String): FrameHeader = FrameHeader(
        path = runCatching { Path.of(sourcePath) }.getOrDefault(Path.of("")),
        format = ImageFormat.FITS,
        imageType = FrameKind.LIGHT,
        isMaster = false,
        filter = filter,
        exposureSec = exposureSec,
        gain = gain,
        offset = null,
        egain = null,
        readoutModeName = null,
        setTempC = setTempC,
        ccdTempC = null,
        rotatorDeg = null,
        objectRotDeg = null,
        dateObs = dateObsMillis?.let { Instant.ofEpochMilli(it) },
        binX = binX,
        binY = binY,
        objectName = null,
        instrument = null,
        rawImageType = null,
    )

    companion object {
        // Drops path, format and kind. dateObs is truncated to whole
        // milliseconds.
        fun fromFrame(frame: FrameHeader): AstroBinFrameFact = AstroBinFrameFact(
            exposureSec = frame.exposureSec,
            filter = frame.filter,
            binX = frame.binX,
            binY = frame.binY,
            gain = frame.gain,
            setTempC = frame.setTempC,
            dateObsMillis = frame.dateObs?.toEpochMilli(),
        )
    }
}
