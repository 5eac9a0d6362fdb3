package com.taldarix.nightfront.ninalog

/**
 * What is shown for one row, with the era it was drawn from.
 *
 * @property usedPreviousEra true when the row drew from an earlier era.
 * @property currentEraSamples measurements taken within the current era.
 * @property currentEra the current era; the same as [era] unless given.
 */
data class EraRow(
    val row: PlanRow,
    val era: Era,
    val usedPreviousEra: Boolean,
    val currentEraSamples: Int,
    val note: String?,
    val currentEra: Era = era,
)
