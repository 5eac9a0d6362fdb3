package com.taldarix.nightfront.processing

import com.taldarix.nightfront.model.CameraControls
import java.time.LocalDate

/**
 * The key by which calibration frames are grouped into one master.
 *
 * @property gain camera gain, if reported.
 * @property offset camera offset, if reported.
 * @property readoutModeName readout-mode name, if reported.
 * @property tempC sensor temperature in °C, if reported.
 * @property exposureSec exposure duration in seconds.
 * @property binning binning, if present.
 * @property filter filter, if present.
 * @property rotationClusterDeg rotation in degrees, if reported.
 * @property observingNight observing night, if known.
 */
data class MasterGroupKey(
    val gain: Int?,
    val offset: Int?,
    val readoutModeName: String?,
    val tempC: Int?,
    val exposureSec: Double?,
    val binning: String?,
    val filter: String?,
    val rotationClusterDeg: Double?,
    val observingNight: LocalDate?,
) {
    /** `|`-separated string form of this key in a fixed field order; absent fields are written as `-`. */
    fun toKeyString(kind: FrameKind): String = listOf(
        kind.name,
        filter,
        gain,
        offset,
        readoutModeName,
        tempC,
        exposureSec,
        binning,
        observingNight,
        rotationClusterDeg?.let { IgnoredNames.formatDegrees(it) },
    ).joinToString(separator = "|") { it?.toString() ?: "-" }

    /**
     * Builds the identity of a group from its key string, its rotation, its frames and
     * the camera it was taken with.
     */
    fun buildFileName(
        kind: FrameKind,
        frames: Collection<FrameHeader>,
        camera: CameraControls,
    ): IgnoredNames.Group = IgnoredNames.Group.create(
        toKeyString(kind),
        rotationClusterDeg,
        frames,
        IgnoredNames.ignoredReadoutFields(camera),
    )
}
