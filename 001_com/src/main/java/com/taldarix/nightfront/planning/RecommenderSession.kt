/*
 * Pairs an imaging session with an identity-keyed role table and a list of usable nights. The
 * constructor checks that these agree before any lookup runs, so a mismatch fails at construction
 * rather than later. Role queries then run over the session's targets in their order.
 */
package com.taldarix.nightfront.planning

import com.taldarix.nightfront.climate.SiteClimateProfile
import com.taldarix.nightfront.model.ImagingSession
import com.taldarix.nightfront.model.Target
import java.util.IdentityHashMap

class RecommenderSession(
    val session: ImagingSession,
    private val roles: IdentityHashMap<Target, TargetRole>,
    val targets: List<UsableNight>,
    val allTargets: List<Target>,
    val climateProfile: SiteClimateProfile,
    val recommended: Boolean,
    val minScore: Double,
) {
    // The nights that have a dark range; must line up index by index with session.twilightRanges.
    val scheduledTargets: List<UsableNight> = targets.filter { it.darkRange != null }

    init {
        // The session must carry no forecast slots.
        require(session.forecastSlots.isEmpty()) { "The recommender session must carry no forecast" }
        // Because roles is an IdentityHashMap, an equal but distinct Target instance counts as
        // having no role.
        require(session.targets.all { roles[it] != null }) { "Every session target needs a role" }
        // Compares the two lists element by element with equals, after nights with a null
        // darkRange have been dropped.
        require(session.twilightRanges == scheduledTargets.map { it.darkRange }) {
            "usableNights must be index-aligned with session.twilightRanges"
        }
    }

    fun roleOf(target: Target): TargetRole? = roles[target]

    /**
     * Skips targets with no role and keeps session order.
     */
    fun targetsWithRole(role: TargetRole): List<Target> =
        session.targets.filter { (roles[it] ?: return@filter false) == role }

    /**
     * Recomputed on every read, as is candidateTargets.
     */
    val coveringTargets: List<Target> get() = targetsWithRole(TargetRole.COVERING)

    val candidateTargets: List<Target> get() = targetsWithRole(TargetRole.CANDIDATE)
}
