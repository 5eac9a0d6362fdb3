package com.taldarix.nightfront.ninalog

import java.time.LocalDate
import java.time.LocalDateTime

// A summarized anomaly found in the logs, with its count, first and last
// occurrence, and the local dates (`nights`) on which it appears.
data class DiagnosticFinding(
    val kind: FindingKind,
    val summary: String,
    val count: Int,
    val first: LocalDateTime?,
    val last: LocalDateTime?,
    val nights: List<LocalDate>,
    val meaning: String,
    // Raw evidence lines.
    val excerpt: List<String>,
)
