package com.taldarix.nightfront.processing

import java.nio.file.Path
import java.time.Duration

/**
 * A Siril run as data: the executable, the jobs, the directory Siril runs in,
 * where the result goes, and the timeout for each job.
 */
data class SirilRunRequest(
    val exe: Path,
    val jobs: List<SirilJob>,
    val runDir: Path,
    val resultPath: Path,
    val perJobTimeout: (SirilJob) -> Duration,
)
