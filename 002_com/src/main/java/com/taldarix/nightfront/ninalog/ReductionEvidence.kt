package com.taldarix.nightfront.ninalog

import java.time.LocalDateTime

/** One concrete occurrence behind a finding. */
data class ReductionEvidence(
    val at: LocalDateTime,
    val text: String,
)
