package com.taldarix.nightfront.ninalog

/**
 * Hours with the moon up while dark, and the hours under the table, the
 * profile and the suggestion, with the resulting [comparison].
 */
data class MoonVerdictHours(
    val moonUpDark: Double,
    val table: Double,
    val profile: Double,
    val suggested: Double,
    val comparison: MoonComparison,
)
