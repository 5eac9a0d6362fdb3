package com.taldarix.nightfront.ninalog

import java.time.LocalDateTime

/** One target's presence in a night's guide log, [start]–[end]. */
data class GuideTargetSpan(val name: String, val start: LocalDateTime, val end: LocalDateTime)
