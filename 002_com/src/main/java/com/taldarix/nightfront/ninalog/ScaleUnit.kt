package com.taldarix.nightfront.ninalog

/** The unit guide RMS figures are given in. */
enum class ScaleUnit {
    /**
     * Arcsec and pixel figures differ by the image scale and aren't interchangeable.
     */
    ARCSEC,
    PIXEL,
}
