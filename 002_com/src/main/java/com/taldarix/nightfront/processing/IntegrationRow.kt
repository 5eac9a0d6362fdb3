package com.taldarix.nightfront.processing

/**
 * One group's integration outcome: whether it succeeded, how many frames were
 * integrated, how many were uncertain or had an unknown exposure, the summed
 * exposure in seconds, and whether the row was taken from a master.
 */
data class IntegrationRow(
    val group: String,
    val filter: String,
    val ok: Boolean,
    val integratedCount: Int,
    val uncertainCount: Int,
    val unknownExposureCount: Int,
    val sumSeconds: Double,
    val fromMaster: Boolean = false,
)
