package com.taldarix.nightfront.ninalog

/**
 * Outcome of comparing a block's arcsec to a numeric baseline band: inside, or which side it
 * crossed.
 */
enum class BandComparison { INSIDE, BETTER, WORSE }
