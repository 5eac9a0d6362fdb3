package com.taldarix.nightfront.processing

import java.nio.file.Path
import java.time.Instant

/**
 * What one image file says about itself in its header.
 *
 * Every field past [isMaster] is nullable because a file is allowed to lack any of them. A
 * missing value stays missing rather than becoming a default.
 */
data class FrameHeader(
    val path: Path,
    val format: ImageFormat,
    val imageType: FrameKind,
    val isMaster: Boolean,
    val filter: String?,
    val exposureSec: Double?,
    val gain: Int?,
    val offset: Int?,
    /** Conversion factor in e-/ADU, when the file reports one. */
    val egain: Double?,
    val readoutModeName: String?,
    val setTempC: Double?,
    val ccdTempC: Double?,
    val rotatorDeg: Double?,
    val objectRotDeg: Double?,
    val dateObs: Instant?,
    val binX: Int?,
    val binY: Int?,
    // The name of what the camera was pointed at, straight from the file.
    val objectName: String?,
    val instrument: String?,
    // The image type exactly as the file wrote it.
    val rawImageType: String?,
    val bayerPattern: String? = null,
    val subNameKeys: SubNameKeys? = null,
    val conditions: FrameConditions? = null,
    val masterSubs: Int? = null,
    val masterBuiltAt: Instant? = null,
)
