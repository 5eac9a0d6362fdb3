package com.taldarix.nightfront.processing

import java.nio.file.Path
import java.time.Duration

/**
 * Describes one run; resultIsCallerParsed defaults to false.
 */
data class PixInsightRunRequest(
    val exe: Path,
    val script: Path,
    val log: Path,
    val result: Path,
    val timeout: Duration,
    /**
     * Whether the caller parses the [result] file itself.
     */
    val resultIsCallerParsed: Boolean = false,
)
