package com.taldarix.nightfront.ninalog

import java.time.LocalDate
import java.time.LocalDateTime

/** One diagnostic finding, carried as pre-rendered strings. */
data class DiagnosticFinding(
    val kind: FindingKind,
    val summary: String,
    val count: Int,
    val first: LocalDateTime?,
    val last: LocalDateTime?,
    val nights: List<LocalDate>,
    val meaning: String,
    val excerpt: List<String>,
    val ninaReason: List<String>,
)
