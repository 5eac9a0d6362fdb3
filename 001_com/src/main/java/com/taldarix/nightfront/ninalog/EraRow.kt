package com.taldarix.nightfront.ninalog

/**
 * A row filed into the era it measured.
 *
 * @param row the row as it happened
 * @param era the era the row is filed under
 * @param usedPreviousEra true when the answer came from the previous era
 * @param currentEraSamples the current era's measurement count
 * @param note an optional note shown with the row
 * @param currentEra the era the row's own timestamp falls in; defaults to [era]
 */
data class EraRow(
    val row: MeasurementRow,
    val era: Era,
    val usedPreviousEra: Boolean,
    val currentEraSamples: Int,
    val note: String?,
    val currentEra: Era = era,
)
