/*
 * Evaluates filter preference rules against observing conditions and folds the result into a
 * schedule score. activeRules prunes the session's rules by weather availability;
 * maxScoreAcrossBins finds the largest summed quality boost any bin can offer, which
 * scoreWithRules uses as the normalizing ceiling. scoreWithRules then blends the base score from
 * WindowScorer with the schedule's average rule boost. The weight given to the rule boost is the
 * largest single rule boost.
 */
package com.taldarix.nightfront.scoring2

import com.taldarix.nightfront.forecast.overrideTransparency
import com.taldarix.nightfront.model.FilterPreferenceRule
import com.taldarix.nightfront.model.FilterType
import com.taldarix.nightfront.model.ImagingSession
import com.taldarix.nightfront.model.PreferenceCondition
import com.taldarix.nightfront.model.PreferenceConditions
import com.taldarix.nightfront.model.Schedule
import com.taldarix.nightfront.model.PreferenceComparator
import com.taldarix.nightfront.scheduler.BinInfo

/**
 * A rule whose reading is missing from the conditions is never satisfied, so an absent seeing,
 * transparency or moon value counts as false rather than as a pass.
 */
fun isSatisfied(rule: FilterPreferenceRule, conditions: PreferenceConditions): Boolean =
    when (rule.condition) {
        PreferenceCondition.SEEING ->
            conditions.seeing?.let { rule.matches(it.toDouble()) } ?: false

        PreferenceCondition.TRANSPARENCY ->
            conditions.transparency?.let { rule.matches(it.toDouble()) } ?: false

        PreferenceCondition.MOON -> {
            val altitude = conditions.moonAltDeg
            val illumination = conditions.moonIllumination
            if (altitude == null || illumination == null) {
                false
            } else {
                // A moon below the horizon satisfies the rule whatever its comparator. Otherwise
                // illumination is multiplied by 100 before comparing, so 0.35 is tested as 35.0
                // against the threshold.
                altitude < 0.0 || rule.matches(illumination * 100.0)
            }
        }

        PreferenceCondition.OUTSIDE_ASTRONOMICAL_DARK -> !conditions.isAstronomicallyDark
        PreferenceCondition.ALWAYS -> true
    }

/**
 * Both bounds are inclusive: a value equal to the threshold passes either comparator.
 */
private fun FilterPreferenceRule.matches(value: Double): Boolean =
    when (comparator) {
        PreferenceComparator.AT_LEAST -> value >= threshold
        PreferenceComparator.AT_MOST -> value <= threshold
    }

fun anySatisfied(rules: List<FilterPreferenceRule>, conditions: PreferenceConditions): Boolean =
    rules.any { isSatisfied(it, conditions) }

/**
 * Adds the weight of every satisfied rule that lists this filter; returns 0.0 when none match.
 * Membership relies on equality of FilterType built from the name.
 */
fun totalDecoderWeight(filterName: String, conditions: PreferenceConditions, rules: List<FilterPreferenceRule>): Double =
    rules
        .filter { rule -> isSatisfied(rule, conditions) && FilterType(filterName) in rule.preferredFilters }
        .sumOf { rule -> rule.aggressiveness.decoderWeight }

fun totalQualityBoost(filterName: String, conditions: PreferenceConditions, rules: List<FilterPreferenceRule>): Double =
    rules
        .filter { rule -> isSatisfied(rule, conditions) && FilterType(filterName) in rule.preferredFilters }
        .sumOf { rule -> rule.aggressiveness.qualityBoost }

/**
 * Takes the single largest boost, not a sum, and returns 0.0 for an empty list; scoreWithRules
 * uses this as its blend fraction.
 */
fun maxQualityBoost(rules: List<FilterPreferenceRule>): Double =
    rules.maxOfOrNull { it.aggressiveness.qualityBoost } ?: 0.0

fun isSeeingBased(condition: PreferenceCondition): Boolean =
    condition == PreferenceCondition.SEEING || condition == PreferenceCondition.TRANSPARENCY

/**
 * Without weatherless data every rule is kept. With it, transparency rules are always dropped.
 */
fun activeRules(session: ImagingSession): List<FilterPreferenceRule> {
    val rules = session.criteria.filterPreferenceRules
    val weatherless = session.weatherless ?: return rules

    // Seeing rules stay active only when a live reading covers one of the twilight ranges.
    val hasOverride = weatherless.liveReading?.let { override ->
        session.twilightRanges.any { range ->
            range.first < range.last &&
                overrideTransparency(override, override.asOfEpochSec.coerceIn(range.first, range.last - 1)) != null
        }
    } ?: false

    return rules.filter { rule ->
        when (rule.condition) {
            PreferenceCondition.SEEING -> hasOverride
            PreferenceCondition.TRANSPARENCY -> false
            else -> true
        }
    }
}

/**
 * For each bin, takes the best summed boost over its valid blocks, then the maximum over bins. An
 * empty rule or bin list gives 0.0.
 */
fun maxScoreAcrossBins(rules: List<FilterPreferenceRule>, bins: List<BinInfo>): Double {
    if (rules.isEmpty() || bins.isEmpty()) return 0.0

    var result = 0.0
    bins.forEachIndexed { index, bin ->
        val conditions = bin.toConditions()
        val binMax = bin.validBlocks.maxOfOrNull { block ->
            totalQualityBoost(block.filterPlan.filter.name, conditions, rules)
        } ?: 0.0
        result = if (index == 0) binMax else maxOf(result, binMax)
    }
    return result
}

fun scoreWithRules(
    schedule: Schedule,
    session: ImagingSession,
    scorer: WindowScorer,
    maxScoreAcrossBins: Double,
    bins: SortedBins,
): Double {
    if (schedule.slots.none { it.isImaging }) return 0.0

    val rules = activeRules(session)
    val base = scorer.scoreFor(schedule, session)
    val fraction = maxQualityBoost(rules)

    // A zero fraction or a zero ceiling leaves the base score unchanged, which also avoids
    // dividing by zero below.
    if (fraction <= 0.0) return base
    if (maxScoreAcrossBins <= 0.0) return base

    val averageBoost = averageScoreWithRules(schedule.slots, rules, bins) ?: return base
    // Example: base 0.6, fraction 0.3, averageBoost 0.2, ceiling 0.4 gives preference 0.5 and a
    // result of 0.7*0.6 + 0.3*0.5 = 0.57.
    val preference = (averageBoost / maxScoreAcrossBins).coerceIn(0.0, 1.0)
    return ((1.0 - fraction) * base + fraction * preference).coerceIn(0.0, 1.0)
}
