package com.taldarix.nightfront.ninalog

import kotlin.math.sqrt

/** Guide-error RMS for one population of frames—a night, a target, or a time window. */
data class GuideRms(val frames: Int, val raRms: Double, val decRms: Double) {
    /**
     * The axes combine in quadrature; e.g. RA 0.3 and Dec 0.4 give 0.5.
     */
    fun totalRms(): Double = sqrt(raRms * raRms + decRms * decRms)
}
