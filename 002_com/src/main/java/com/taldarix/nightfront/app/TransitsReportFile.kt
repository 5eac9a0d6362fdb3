/*
 * Holds one night's transit report as a kotlinx-serializable record: run status and message, night
 * date, site, twilight and dark window, prediction settings, element sources, notes, candidate
 * rows and filter options.
 */
package com.taldarix.nightfront.app

import com.taldarix.nightfront.transit.TransitPredictor
import kotlinx.serialization.Serializable

/**
 * Optional fields default to null or an empty list, formatVersion defaults to 1, and
 * baselineMinutesChoices defaults to TransitPredictor.allowedMinuteSteps.
 */
@Serializable
data class TransitsReportFile(
    val formatVersion: Int = 1,
    val status: String,
    val message: String? = null,
    val nightDate: String,
    val site: TransitsSite,
    val twilight: String,
    val darkStartUtc: String? = null,
    val darkEndUtc: String? = null,
    val shallowestTransitMmag: Double? = null,
    val baselineMinutes: Int,
    val setupShoulderMinutes: Int,
    val uncertaintySigmas: Double,
    val elements: List<TransitsElementsSource>,
    val notes: List<String>,
    val candidates: List<TransitsCandidateRow>,
    val filters: List<TransitsFilter> = emptyList(),
    val defaultFilter: String? = null,
    val darkSet: TransitsDarkSet? = null,
    val baselineMinutesChoices: List<Int> = TransitPredictor.allowedMinuteSteps
)
