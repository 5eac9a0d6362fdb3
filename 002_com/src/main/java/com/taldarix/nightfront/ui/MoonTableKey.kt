package com.taldarix.nightfront.ui

import com.taldarix.nightfront.model.HorizonProfile
import com.taldarix.nightfront.ninalog.AltitudeSite
import com.taldarix.nightfront.ninalog.MoonSection

/**
 * Everything a [MoonTableCache] run needs, fixed before the tables build: the section,
 * the [AltitudeSite]s and their keys, the horizon floors and the threshold.
 */
data class MoonTableKey(
    val section: MoonSection,
    /** The key per site — lets the cache map each table row back to its site. */
    val siteKeys: Map<AltitudeSite, String?>,
    /** The Moon Report table's own horizon floor per site. */
    val floors: Map<AltitudeSite, Double>,
    /** The moon illumination threshold, in whole percent (90 = 0.90). */
    val thresholdPct: Int,
    /** The per-site horizon floor and profile the verdicts are computed under. */
    val verdictFloors: Map<AltitudeSite, Pair<Double, HorizonProfile?>?>,
    /** The start the verdicts are computed from, in epoch seconds, or null for no verdicts. */
    val verdictStartSec: Long?,
)
