package com.taldarix.nightfront.app

import com.taldarix.nightfront.model.FilterPreferenceRule
import com.taldarix.nightfront.model.FitnessWeights
import com.taldarix.nightfront.model.HorizonProfile
import com.taldarix.nightfront.model.TwilightType
import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.Serializable

/**
 * User-tunable parameters for the planning run.
 */
@Serializable
data class CriteriaConfig(
    val minAltitudeDeg: Double = 20.0,
    val minMoonSeparationDeg: Double = 30.0,
    val timeBinMinutes: Int = 5,
    val twilightType: TwilightType = TwilightType.ASTRONOMICAL,
    val weights: FitnessWeights = FitnessWeights(),
    val consistencyExponent: Double = 2.0,
    val slewCenterRotateMinutes: Double = 5.0,
    val meridianFlipMinutes: Double = 5.0,
    val ditherMinutes: Double = 1.0,
    val minExposuresBeforeFilterChange: Int = 1,
    val filterCoverageFloor: Double = 0.5,
    val autofocusMinutes: Double = 2.0,
    val autofocusIntervalHours: Double = 1.0,
    val autofocusPeriodicEnabled: Boolean = false,
    val autofocusOnFilterChange: Boolean = false,
    val autofocusAfterSlew: Boolean = false,
    val filterWorkRemainingWeight: Double = 1.0,
    val filterMoonRestrictivenessWeight: Double = 1.0,
    val filterRotationWeight: Double = 1.0,
    /**
     * Strength of the utilization-derived global weight term.
     */
    val utilizationGlobalWeight: Double = 0.5,
    /**
     * Strength of the completion-influence term.
     */
    val completionInfluenceWeight: Double = 0.5,
    val filterPreferenceRules: List<FilterPreferenceRule> = emptyList(),
    /**
     * Time-segment bias rules for the moon scoring components. Merged with
     * [filterPreferenceRules] — see [allPreferenceRules]. Configs missing
     * this field decode as empty; an empty list is never encoded.
     */
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val moonPreferenceRules: List<FilterPreferenceRule> = emptyList(),
    val horizon: HorizonProfile? = null,
    /**
     * Override for the mosaic-panel balancing behavior; null = not set.
     */
    val balanceMosaicPanels: Boolean? = null,
    /**
     * Override for the mosaic panel handoff bound (hours); null = not set.
     */
    val mosaicPanelHandoffHours: Double? = null,
) {
    /** All preference rules, filter + moon, as one list for the evaluator. */
    val allPreferenceRules: List<FilterPreferenceRule>
        get() = if (moonPreferenceRules.isEmpty()) filterPreferenceRules
                else filterPreferenceRules + moonPreferenceRules
}
