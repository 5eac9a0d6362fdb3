package com.taldarix.nightfront.ninalog

import java.nio.file.Path
import java.time.LocalDate
import java.time.LocalDateTime

/** A plan copy kept on disk, with what its record says about it. */
data class KeptPlanFile(
    val path: Path,
    val night: LocalDate,
    val sourceName: String,
    val writtenAt: LocalDateTime?,
    val sha256: String?,
)
