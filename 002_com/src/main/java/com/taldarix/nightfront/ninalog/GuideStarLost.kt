package com.taldarix.nightfront.ninalog

import java.time.LocalDateTime

/**
 * One star-lost episode from [start] to [end]. [events] is how many star-lost events were logged for it,
 * [source] the log they came from, [foundAgain] whether the star was found again, and [reasons] the
 * logged causes.
 */
data class GuideStarLost(
    val start: LocalDateTime,
    val end: LocalDateTime,
    val events: Int,
    val source: LogSource = LogSource.NINA_LOG,
    val foundAgain: Boolean = false,
    val reasons: List<String> = emptyList(),
)
