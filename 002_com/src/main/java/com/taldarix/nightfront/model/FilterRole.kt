package com.taldarix.nightfront.model

import kotlinx.serialization.Serializable

/**
 * What a filter wheel position images ([FilterDefinition.role]).
 */
@Serializable
public enum class FilterRole {
    /** Monochrome luminance — the L of an LRGB set. */
    LUMINANCE,

    /** Monochrome broadband color (R/G/B). */
    BROADBAND,

    /** Narrowband emission (Ha/OIII/SII and the dual/quad-band passes). */
    NARROWBAND,

    /** An OSC (color-camera) filter. */
    OSC,

    /** A photometric filter (V/I/...). */
    PHOTOMETRIC,

    /** Any other filter. */
    OTHER
}
