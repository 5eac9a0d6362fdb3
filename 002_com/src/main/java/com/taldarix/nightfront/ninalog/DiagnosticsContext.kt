package com.taldarix.nightfront.ninalog

import java.time.LocalDate

/** Facts collected from the logs that give the findings their context. */
data class DiagnosticsContext(
    val files: List<String>,
    val ninaVersions: List<String>,
    val pluginVersions: List<PluginVersionSeen>,
    val startupLogged: Boolean,
    val firstNight: LocalDate?,
    val lastNight: LocalDate?,
    val nightsWithActivity: Int,
)
