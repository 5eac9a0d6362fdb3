package com.taldarix.nightfront.processing

/**
 * A calibration match: the chosen master plus notes explaining
 * the choice.
 */
data class MasterMatch(
    val master: ResolvedMaster,
    val notes: List<String>
)
