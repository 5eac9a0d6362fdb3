package com.taldarix.nightfront.processing

import java.nio.file.Path
import java.time.Duration

/**
 * Everything one PixInsight invocation needs, as primitives. The CLI carries
 * the script to run in `-r=<script>`; [log] receives the process's combined
 * stdout and stderr; [result] is the run-report file read once the process
 * has ended.
 */
data class PixInsightRunRequest(
    val exe: Path,
    val script: Path,
    val log: Path,
    val result: Path,
    val timeout: Duration,
    /**
     * When true, the caller parses [result] itself, so a result file that
     * exists but does not parse as a run report yields [RunOutcome.Unparsed]
     * instead of an incomplete run.
     */
    val resultIsCallerParsed: Boolean = false,
)
