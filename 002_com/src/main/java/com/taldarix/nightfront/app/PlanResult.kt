/*
 * Holds the outcome of one planning run as a single serializable record: only the status and the
 * night date are required, and every other field defaults to null or zero, so a result can carry
 * just the parts a given run produced.
 */
package com.taldarix.nightfront.app

import com.taldarix.nightfront.forecast.LiveWeatherOverride
import kotlinx.serialization.Serializable

/**
 * Every property, including the nested LiveWeatherOverride, is part of the serialized form, so
 * that type must itself be serializable; properties with defaults may be missing when decoding.
 */
@Serializable
data class PlanResult(
    val status: PlanStatus,
    val nightDate: String,
    val windowStartUtc: String? = null,
    val windowEndUtc: String? = null,
    val targetCount: Int = 0,
    val plannedSubframes: Int = 0,
    val utilization: Double? = null,
    val quality: Double? = null,
    val generationsCompleted: Int? = null,
    val budgetBound: Boolean? = null,
    val forecastSource: String? = null,
    val planFile: String? = null,
    val selectionMode: String? = null,
    val planStrategy: String? = null,
    val horizonSource: String? = null,
    val message: String? = null,
    val liveConditions: LiveWeatherOverride? = null,
    val nightsRequested: Int? = null,
    val nightsSolved: Int? = null,
    val binCount: Int? = null,
    val precomputeMillis: Long? = null,
    val overfill: Boolean? = null,
    val reservationNotes: List<String>? = null,
    val movingTargetNotes: List<String>? = null,
    val movingExportNotes: List<String>? = null,
    val siteId: String? = null,
    val siteLatitude: Double? = null,
    val siteLongitude: Double? = null,
    val siteSource: String? = null,
    val siteNotes: List<String>? = null,
    val diagnostics: List<String>? = null,
)
