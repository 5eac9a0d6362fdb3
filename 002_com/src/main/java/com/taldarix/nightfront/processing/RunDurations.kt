package com.taldarix.nightfront.processing

import java.time.Duration

/** Wall-time estimate for a PixInsight master build: 10 minutes, plus 2 per job and 1 per 3 frames. */
internal fun estimateRunDuration(jobs: List<PixInsightScriptWriter.MasterBuildJob>): Duration {
    val frames = jobs.sumOf { it.frames.size }
    // Uses integer division, for example 3 jobs and 20 frames give 10 + 6 + 6 = 22 minutes.
    return Duration.ofMinutes(10 + 2L * jobs.size + frames / 3)
}

/** Wall-time estimate for one Siril job: 7 minutes plus 1 per 2 staged frames. */
internal fun estimateDurationForCount(frames: Int): Duration = Duration.ofMinutes(7 + frames / 2L)
