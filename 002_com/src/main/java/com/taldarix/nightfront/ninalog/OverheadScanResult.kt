package com.taldarix.nightfront.ninalog

import java.time.Instant
import java.time.LocalDate

/** Everything one scan pass produced. [store] is the resulting store state.
 *
 *  @property reachable whether the scan could reach its inputs.
 *  @property nightsAdded nights observed for the first time.
 *  @property nightsUpdated nights whose recorded yield changed.
 *  @property notes human-readable pass notes. */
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
    val store: NinaLogState,
    val scannedAt: Instant,
)
