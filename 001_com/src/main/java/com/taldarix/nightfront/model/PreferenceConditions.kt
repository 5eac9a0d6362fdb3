package com.taldarix.nightfront.model

/**
 * Seeing, transparency and darkness of a slot, as checked by preferences.
 */
data class PreferenceConditions(
    val seeing: Int,
    val transparency: Int,
    val isAstronomicallyDark: Boolean,
)
