/*
 * Keeps a serializable copy of a FrameHeader that holds no file path, storing the two enums as
 * their constant names and the observation time as epoch milliseconds. fromFrameHeader builds the
 * copy from a live header, and buildFrameHeader turns it back into a FrameHeader once the caller
 * supplies the directory and file name.
 */
package com.taldarix.nightfront.processing

import java.nio.file.Path
import java.time.Instant
import kotlinx.serialization.Serializable

/**
 * A serialized record that lacks an optional key decodes with that field null. format, imageType
 * and isMaster have no default, so they must always be present.
 */
@Serializable
data class CachedFrameHeader(
    val format: String,
    val imageType: String,
    val isMaster: Boolean,
    val filter: String? = null,
    val exposureSec: Double? = null,
    val gain: Int? = null,
    val offset: Int? = null,
    val egain: Double? = null,
    val readoutModeName: String? = null,
    val setTempC: Double? = null,
    val ccdTempC: Double? = null,
    val rotatorDeg: Double? = null,
    val objectRotDeg: Double? = null,
    val dateObsEpochMillis: Long? = null,
    val binX: Int? = null,
    val binY: Int? = null,
    val objectName: String? = null,
    val instrument: String? = null,
    val rawImageType: String? = null,
    val bayerPattern: String? = null,
) {
    /**
     * The path is resolved against directory and then normalized, so directory /data/n1 with
     * fileName ../flats/a.fits gives /data/flats/a.fits. Both valueOf calls are case-sensitive and
     * throw IllegalArgumentException when the stored name is not a current constant.
     */
    fun buildFrameHeader(directory: Path, fileName: String): FrameHeader =
        FrameHeader(
            path = directory.resolve(fileName).normalize(),
            format = ImageFormat.valueOf(format),
            frameType = FrameType.valueOf(imageType),
            isMaster = isMaster,
            filter = filter,
            exposureSec = exposureSec,
            gain = gain,
            offset = offset,
            egain = egain,
            readoutModeName = readoutModeName,
            setTempC = setTempC,
            ccdTempC = ccdTempC,
            rotatorDeg = rotatorDeg,
            objectRotDeg = objectRotDeg,
            dateObs = dateObsEpochMillis?.let(Instant::ofEpochMilli),
            binX = binX,
            binY = binY,
            objectName = objectName,
            instrument = instrument,
            rawImageType = rawImageType,
            bayerPattern = bayerPattern,
        )

    companion object {
        // The path is dropped here and must be supplied again on rebuild. toEpochMilli truncates
        // sub-millisecond precision, so a round trip can shift dateObs by under a millisecond.
        fun fromFrameHeader(header: FrameHeader): CachedFrameHeader =
            CachedFrameHeader(
                format = header.format.name,
                imageType = header.frameType.name,
                isMaster = header.isMaster,
                filter = header.filter,
                exposureSec = header.exposureSec,
                gain = header.gain,
                offset = header.offset,
                egain = header.egain,
                readoutModeName = header.readoutModeName,
                setTempC = header.setTempC,
                ccdTempC = header.ccdTempC,
                rotatorDeg = header.rotatorDeg,
                objectRotDeg = header.objectRotDeg,
                dateObsEpochMillis = header.dateObs?.toEpochMilli(),
                binX = header.binX,
                binY = header.binY,
                objectName = header.objectName,
                instrument = header.instrument,
                rawImageType = header.rawImageType,
                bayerPattern = header.bayerPattern,
            )
    }
}
