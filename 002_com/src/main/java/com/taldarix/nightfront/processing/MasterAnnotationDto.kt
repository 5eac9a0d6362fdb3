/*
 * Serializable mirror of MasterAnnotation whose two conversion functions copy the same eight
 * fields one to one, so an annotation can be encoded with kotlinx.serialization and rebuilt.
 */
package com.taldarix.nightfront.processing

import kotlinx.serialization.Serializable

/**
 * Every field defaults to null, so encoded data missing a key still decodes and that property
 * stays null.
 */
@Serializable
data class MasterAnnotationDto(
    val gain: Int? = null,
    val offset: Int? = null,
    val readoutModeName: String? = null,
    val tempC: Int? = null,
    val exposureSec: Double? = null,
    val binning: String? = null,
    val filter: String? = null,
    val rotatorDeg: Double? = null,
) {
    /**
     * Copies each field with no checks or conversions; a null here stays null in the result.
     */
    fun toMasterAnnotation(): MasterAnnotation =
        MasterAnnotation(
            gain = gain,
            offset = offset,
            readoutModeName = readoutModeName,
            tempC = tempC,
            exposureSec = exposureSec,
            binning = binning,
            filter = filter,
            rotatorDeg = rotatorDeg,
        )

    companion object {
        // Inverse of toMasterAnnotation, reading the same eight fields back.
        fun fromMasterAnnotation(annotation: MasterAnnotation): MasterAnnotationDto =
            MasterAnnotationDto(
                gain = annotation.gain,
                offset = annotation.offset,
                readoutModeName = annotation.readoutModeName,
                tempC = annotation.tempC,
                exposureSec = annotation.exposureSec,
                binning = annotation.binning,
                filter = annotation.filter,
                rotatorDeg = annotation.rotatorDeg,
            )
    }
}
