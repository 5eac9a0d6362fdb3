package com.taldarix.nightfront.ninalog

import java.time.Instant
import java.time.LocalDate

// ---------------------------------------------------------------------
// Top-level orchestration result
// ---------------------------------------------------------------------

/**
 * Everything one scan produced: the store as the scan left it, the counts
 * for the status line, the dates whose nights were held back, and notes
 * for the scan status line.
 */
data class OverheadScanResult(
    val reachable: Boolean,
    val logFiles: Int,
    val filesRead: Int,
    val samplesAdded: Int,
    val nightsAdded: Int,
    val nightsUpdated: Int,
    val heldBackNights: List<LocalDate>,
    val plansCopied: Int,
    val changePointsAdded: Int,
    val notes: List<String>,
    val store: NightLog,
    val scannedAt: Instant,
)
