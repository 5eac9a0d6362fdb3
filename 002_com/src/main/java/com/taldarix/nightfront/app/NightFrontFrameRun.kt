/*
 * Holds one serializable run of frames: filter, exposure time, camera settings and planned versus
 * completed counts, keyed in JSON by the property names.
 */
package com.taldarix.nightfront.app

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field defaults to null, so JSON missing any key still decodes.
 */
@Serializable
data class NightFrontFrameRun(
    @SerialName("Filter") val Filter: String? = null,
    @SerialName("ExposureSeconds") val ExposureSeconds: Double? = null,
    @SerialName("Gain") val Gain: Int? = null,
    @SerialName("Offset") val Offset: Int? = null,
    @SerialName("ReadoutMode") val ReadoutMode: Int? = null,
    @SerialName("Planned") val Planned: Int? = null,
    @SerialName("Completed") val Completed: Int? = null,
    @SerialName("CountPerCycle") val CountPerCycle: Int? = null
)
