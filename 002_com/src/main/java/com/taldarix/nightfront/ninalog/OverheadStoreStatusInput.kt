package com.taldarix.nightfront.ninalog

import java.nio.file.Path

/**
 * Everything needed to word the one-line "logged overhead" status: whether
 * the saved config points at readable logs, and what the last scan found.
 */
data class OverheadStoreStatusInput(
    val excerptsFound: Boolean,
    val configSaved: Boolean,
    val scanning: Boolean,
    val lastResult: OverheadScanResult?,
    val lastError: String?,
    val excerptFolder: Path?,
    val ledgerUnreadable: Boolean,
)
