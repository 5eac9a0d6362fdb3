/*
 * Converts frame header metadata between the in-memory FrameHeader and a serializable cached form,
 * keeping every field but the file path. Enums are stored by constant name and instants as epoch
 * milliseconds. The part of dateObs below a millisecond goes into a separate field, so dateObs
 * survives a round trip exactly, while masterBuiltAt keeps only millisecond precision. fromStored
 * builds the cached entry. toStoredFrame rebuilds the header and needs the directory and file name
 * from the caller, because the path is not stored. Condition data is converted through
 * CachedFrameConditions in both directions.
 */
package com.taldarix.nightfront.processing

import java.nio.file.Path
import java.time.Instant
import kotlinx.serialization.Serializable

/**
 * Versión cacheable de [FrameHeader], con campos temporales en formatos serializables.
 *
 * `FrameHeader.dateObs` se guarda como epoch millis más los nanosegundos por debajo del
 * milisegundo; `masterBuiltAt` se guarda como epoch millis.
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
    /** Epoch millisegundos UTC de `dateObs`, o null si no hay `dateObs`. */
    val dateObsEpochMillis: Long? = null,
    val binX: Int? = null,
    val binY: Int? = null,
    val objectName: String? = null,
    val instrument: String? = null,
    val rawImageType: String? = null,
    val bayerPattern: String? = null,
    val subNameKeys: SubNameKeys? = null,
    val conditions: CachedFrameConditions? = null,
    /** Nanosegundos por debajo del milisegundo de `dateObs` (no caben en el epoch-millis); null si son cero. */
    val dateObsSubMilliNanos: Int? = null,
    val masterSubs: Int? = null,
    val masterBuiltEpochMillis: Long? = null,
) {

    /**
     * The path is the directory resolved with the file name, then normalized. valueOf throws
     * IllegalArgumentException if a stored name matches no constant of the current enum. For
     * dateObs, a null sub-millisecond field counts as zero: millis 1000 with nanos 500 gives an
     * instant of 1.0000005 seconds.
     */
    fun toStoredFrame(path: Path, fileName: String): FrameHeader = FrameHeader(
        path = path.resolve(fileName).normalize(),
        format = ImageFormat.valueOf(format),
        imageType = FrameKind.valueOf(imageType),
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
        dateObs = dateObsEpochMillis?.let { Instant.ofEpochMilli(it).plusNanos((dateObsSubMilliNanos ?: 0).toLong()) },
        binX = binX,
        binY = binY,
        objectName = objectName,
        instrument = instrument,
        rawImageType = rawImageType,
        bayerPattern = bayerPattern,
        subNameKeys = subNameKeys,
        conditions = conditions?.toFrameConditions(),
        masterSubs = masterSubs,
        masterBuiltAt = masterBuiltEpochMillis?.let { Instant.ofEpochMilli(it) },
    )

    companion object {
        /** Mismo valor que [SubNameKeys.counterNamingVersion]. */
        const val stableVersion = SubNameKeys.counterNamingVersion

        // Sub-millisecond nanos are taken with rem, since the millisecond part is already inside
        // toEpochMilli. For example, nano 123_456_789 stores 456_789 beside the millis. A zero
        // remainder is stored as null.
        fun fromStored(header: FrameHeader): CachedFrameHeader = CachedFrameHeader(
            format = header.format.name,
            imageType = header.imageType.name,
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
            dateObsSubMilliNanos = header.dateObs?.nano?.rem(1_000_000)?.takeIf { it != 0 },
            binX = header.binX,
            binY = header.binY,
            objectName = header.objectName,
            instrument = header.instrument,
            rawImageType = header.rawImageType,
            bayerPattern = header.bayerPattern,
            subNameKeys = header.subNameKeys,
            conditions = header.conditions?.let { CachedFrameConditions.fromFrameConditions(it) },
            masterSubs = header.masterSubs,
            masterBuiltEpochMillis = header.masterBuiltAt?.toEpochMilli(),
        )
    }
}
