package com.taldarix.nightfront.planning

import com.taldarix.nightfront.climate.SiteClimateProfile
import com.taldarix.nightfront.model.ImagingSession
import com.taldarix.nightfront.model.OffsetMode
import com.taldarix.nightfront.model.Target
import java.time.LocalDate
import java.util.IdentityHashMap

/**
 * Everything one recommender run derives from a session. [nights] carries the whole
 * horizon; [usableNights] narrows it to the nights that have a dark range.
 */
class RecommenderContext(
    /** The plannable session, forecast-free. */
    val session: ImagingSession,
    private val roles: IdentityHashMap<Target, TargetRole>,
    /** Every night of the horizon, nights without a dark range included. */
    val nights: List<NightWindow>,
    val targets: List<Target>,
    val siteClimate: SiteClimateProfile,
    val forecastFlag: Boolean,
    val gapWeight: Double,
    val warnings: List<String>,
    val offsetModes: Map<String, OffsetMode>,
    /** How many leading [nights] the gap rule judges against. */
    val gapHorizon: Int,
    val datesByKey: Map<String, LocalDate>,
) {
    /** The nights that have a dark range, index-aligned with session.twilightRanges. */
    val usableNights: List<NightWindow> = nights.filter { it.darkRange != null }

    /** How many usable nights sit inside the gap horizon. */
    val usableCount: Int = nights.take(gapHorizon).count { it.darkRange != null }

    init {
        require(session.forecastSlots.isEmpty()) { "The recommender session must carry no forecast" }
        require(session.targets.all { roleOf(it) != null }) { "Every session target needs a role" }
        // usableNights is filtered from nights, so slot i in a usable-night vector refers to
        // twilightRanges[i]. Nights without a dark range shift later slots down.
        require(session.twilightRanges == usableNights.map { it.darkRange }) {
            "usableNights must be index-aligned with session.twilightRanges"
        }
        // An empty horizon accepts any gapHorizon. Otherwise 1..size keeps take(gapHorizon) from
        // silently returning fewer nights.
        require(nights.isEmpty() || gapHorizon in 1..nights.size) {
            "the gap horizon ($gapHorizon nights) must lie inside the ${nights.size} nights"
        }
    }

    /**
     * roles is identity-keyed, so only the same Target instance finds its role. An equal copy
     * returns null.
     */
    fun roleOf(target: Target): TargetRole? = roles[target]

    /**
     * Keeps session.targets order.
     */
    fun targetsWithRole(role: TargetRole): List<Target> = session.targets.filter { roles[it] == role }

    val coveringTargets: List<Target>
        get() = targetsWithRole(TargetRole.COVERING)

    /** The session targets whose role is CANDIDATE. */
    val candidateTargets: List<Target>
        get() = targetsWithRole(TargetRole.CANDIDATE)
}
