/*
 * One parsed guide step. Pixel errors are always present, arcsecond errors are nullable, and the
 * settling and predicted flags exclude the frame from RMS.
 */
package com.taldarix.nightfront.ninalog

import java.time.LocalDateTime

data class Phd2Frame(
    val number: Int,
    val at: LocalDateTime,
    val timeSec: Double,
    val mount: String,
    val raErrorPx: Double,
    val decErrorPx: Double,
    val raErrorArcsec: Double?,
    val decErrorArcsec: Double?,
    val starMass: Double?,
    val snr: Double?,
    val errorCode: Int?,
    val settling: Boolean,
    val predicted: Boolean,
)
