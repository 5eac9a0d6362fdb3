/*
 * Models one decoded forecast time step, with the wind data held in SevenTimerWind.
 */
package com.taldarix.nightfront.forecast

import kotlinx.serialization.Serializable

/**
 * Null defaults let JSON keys that are absent decode as null.
 */
@Serializable
data class SevenTimerEntry(
    val timepoint: Int? = null,
    val cloudcover: Int? = null,
    val seeing: Int? = null,
    val transparency: Int? = null,
    val lifted_index: Int? = null,
    val rh2m: Int? = null,
    val wind10m: SevenTimerWind? = null,
    val temp2m: Int? = null,
    val prec_type: String? = null,
)
