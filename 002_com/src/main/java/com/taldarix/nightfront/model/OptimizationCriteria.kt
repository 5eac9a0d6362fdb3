package com.taldarix.nightfront.model

import kotlinx.serialization.Serializable

/**
 * All knobs the optimizer needs: altitude/moon thresholds, overheads, fitness
 * weights, and filter-selection tuning.
 */
@Serializable
data class OptimizationCriteria(
    // Observational floors
    val minAltitudeDeg: Double = 20.0,
    val minMoonSeparationDeg: Double = 30.0,
    /** Time-bin resolution in minutes. */
    val timeBinMinutes: Int = 5,
    val twilightType: TwilightType = TwilightType.ASTRONOMICAL,

    // Fitness weights
    val weights: FitnessWeights = FitnessWeights(),

    /** Exponent for the consistency preference. */
    val consistencyExponent: Double = 2.0,

    // Overheads in minutes
    val slewCenterRotateMinutes: Double = 5.0,
    val meridianFlipMinutes: Double = 5.0,
    val ditherMinutes: Double = 1.0,

    // Filter-selection tuning
    val minExposuresBeforeFilterChange: Int = 1,
    val filterCoverageFloor: Double = 0.5,

    // Unified autofocus trigger settings.
    val autofocusMinutes: Double = 2.0,
    val autofocusIntervalHours: Double = 1.0,
    val autofocusPeriodicEnabled: Boolean = false,
    val autofocusOnFilterChange: Boolean = false,
    val autofocusAfterSlew: Boolean = false,

    // Filter-selection scoring weights.
    val filterWorkRemainingWeight: Double = 1.0,
    val filterMoonRestrictivenessWeight: Double = 1.0,
    val filterRotationWeight: Double = 1.0,

    val utilizationGlobalWeight: Double = 0.5,
    val completionInfluenceWeight: Double = 0.5,

    /** Filter preference rules; empty by default. */
    val filterPreferenceRules: List<FilterPreferenceRule> = emptyList(),

    /** Optional horizon profile; null when unset. */
    val horizon: HorizonProfile? = null,

    /** Whether mosaic panels are balanced against each other. */
    val balanceMosaicPanels: Boolean = false,
    /** Mosaic-panel handoff interval in hours. */
    val mosaicPanelHandoffHours: Double = 1.0,
)
