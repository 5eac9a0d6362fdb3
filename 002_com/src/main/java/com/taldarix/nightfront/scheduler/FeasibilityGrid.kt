package com.taldarix.nightfront.scheduler

/**
 * Per-night time grids and per-target visibility masks built by
 * [buildResult].
 */
class FeasibilityGrid(
    /** Seconds per bin. */
    val binSec: Long,
    /** Per-night time grid on the shared step. */
    val nights: List<TimeGrid>,
    /** Per-target, per-night visibility masks. */
    val targets: List<TargetVisibility>,
)
