package com.taldarix.nightfront.app

/**
 * One target on the sky map.
 */
class SkyTarget(

    /** Display name. */
    val name: String,

    /** Right ascension in degrees. */
    val raDeg: Double?,

    /** Declination in degrees. */
    val decDeg: Double?,

    /** The mosaic group id, if any. */
    val mosaicId: String?,

    /** True for a moving (solar-system) target. */
    val moving: Boolean,
)
