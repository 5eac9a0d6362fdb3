package com.taldarix.nightfront.processing

/**
 * Classifies an already-parsed [RunResult] into all-ok / partial / all-failed.
 */
fun classifyRun(result: RunResult): ScanOutcome =
    when {
        // Checked first because all() is true on an empty list, which would report ALL_OK.
        result.frames.isEmpty() -> ScanOutcome.ALL_FAILED
        result.frames.all { it.ok } -> ScanOutcome.ALL_OK
        result.frames.none { it.ok } -> ScanOutcome.ALL_FAILED
        else -> ScanOutcome.PARTIAL
    }
