/*
 * Scope of a diagnostics scan: files read, versions seen, and the range and count of active
 * nights.
 */
package com.taldarix.nightfront.ninalog

import java.time.LocalDate

data class DiagnosticsContext(
    val files: List<String>,
    val ninaVersions: List<String>,
    val pluginVersions: List<PluginVersion>,
    val firstNight: LocalDate?,
    val lastNight: LocalDate?,
    val nightsWithActivity: Int,
)
