package com.taldarix.nightfront.app

import com.taldarix.nightfront.model.HorizonProfile
import com.taldarix.nightfront.model.Location
import com.taldarix.nightfront.model.OptimizationCriteria

/** A resolved session plan together with the provenance of its inputs. */
class ObservingPlan(
    val config: SessionConfig,
    val siteId: String?,
    val source: String,
    private val horizon: HorizonProfile?,
    val horizonSource: String?,
    val notes: List<String>,
) {
    /**
     * Copied once at construction, unlike optimizationCriteria, which is rebuilt on every read.
     */
    val location =
        Location(config.location.latitude, config.location.longitude,
                 config.location.elevationMeters, config.location.timezoneId)

    /**
     * Recomputed from config and horizon each time; callers must handle null.
     */
    val optimizationCriteria: OptimizationCriteria?
        get() = buildCriteria(config, horizon)

    companion object {
        /** The version of this type's stored form, as a flag bit. */
        const val FLAGS: Int = 1
    }
}
