/*
 * Holds the fixed list of manual-plan sources and looks one up by key.
 */
package com.taldarix.nightfront.dispatch.plan

import com.taldarix.nightfront.scheduling.plan.dispatch.DispatchPlanSource
import com.taldarix.nightfront.scheduling.plan.scoring.ScoringPlanSource

/** The manual-plan generators. */
object ManualPlanRegistry {
    val sources: List<ManualPlanSource> = listOf(
        LegacyPlanSource,
        DispatchPlanSource,
        ScoringPlanSource,
    )

    /**
     * On duplicate keys the first match in list order wins; returns null when no source matches.
     */
    fun findByKey(key: String): ManualPlanSource? =
        sources.firstOrNull { it.key == key }
}
