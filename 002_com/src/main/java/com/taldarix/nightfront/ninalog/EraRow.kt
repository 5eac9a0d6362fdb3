package com.taldarix.nightfront.ninalog

/**
 * What is shown for one row, with the era it was drawn from.
 *
 * @property usedPreviousEra true when the row drew from an earlier era.
 * @property currentEraSamples measurements taken within the current era.
 * @property currentEra the current era; the same as [era] unless given.
 */
data class EraRow(
    val row: OverheadRow,
    val era: Era,
    val usedPreviousEra: Boolean,
    val currentEraSamples: Int,
    val note: String? = null,
    val currentEra: Era = era,
)
