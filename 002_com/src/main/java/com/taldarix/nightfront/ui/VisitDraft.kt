package com.taldarix.nightfront.ui

import java.time.LocalDate

/**
 * An editable visit: its host target, date, time window as typed text, rows, airmass limit and note.
 */
data class VisitDraft(
    val draftId: String?,
    val hostTargetId: String,
    val date: LocalDate,
    val startText: String = "",
    val endText: String = "",
    val useUtc: Boolean = false,
    val rows: List<VisitRowDraft> = emptyList(),
    val maxAirmassText: String = "",
    val note: String = "",
    /**
     * The stored window this draft edits, in epoch seconds; null when nothing was stored.
     */
    val storedStartEpochSec: Long? = null,
    val storedEndEpochSec: Long? = null,
)
