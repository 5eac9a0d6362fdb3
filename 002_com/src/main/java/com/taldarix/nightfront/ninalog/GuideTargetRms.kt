package com.taldarix.nightfront.ninalog

/** One target's RMS. */
data class GuideTargetRms(val target: String, val rms: GuideRms)
