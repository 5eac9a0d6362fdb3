package com.taldarix.nightfront.model

import kotlinx.serialization.Serializable

/**
 * One sample of a horizon profile — the horizon's altitude angle at a given azimuth.
 *
 * @property azimuthDeg compass direction in degrees.
 * @property altitudeDeg altitude angle of the horizon at that azimuth, in degrees.
 */
@Serializable
data class HorizonPoint(
    val azimuthDeg: Double,
    val altitudeDeg: Double,
)
