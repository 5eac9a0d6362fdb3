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
     * An unparsable sourcePath becomes an empty path rather than failing. Format, kind and
     * starless status are fixed because the fact doesn't carry them.
     */
    fun toFrame(sourcePath: String): FrameHeader = FrameHeader(
        path = runCatching { Path.of(sourcePath) }.getOrDefault(Path.of("")),
        format = ImageFormat.FITS,
        kind = FrameKind.LIGHT,
        isStarless = false,
        filter = filter,
        exposureSec = exposureSec,
        gain = gain,
        binX = binX,
        binY = binY,
        setTempC = setTempC,
        dateObs = dateObsMillis?.let { Instant.ofEpochMilli(it) },
    )

    companion object {
        // Drops path, format, kind and starless status. dateObs is truncated to whole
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
