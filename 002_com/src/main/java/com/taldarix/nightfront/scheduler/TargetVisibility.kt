package com.taldarix.nightfront.scheduler

import com.taldarix.nightfront.model.Target

/**
 * Per-target visibility: altitude, moon-separation, window and visibility masks,
 * plus the per-filter window states.
 */
class TargetVisibility(
    val target: Target,
    val altitudeMasks: List<BooleanArray>,
    val separationMasks: List<BooleanArray>,
    val windowMasks: List<BooleanArray>,
    val filters: List<FilterWindowState>,
    val visibilityMasks: List<BooleanArray>,
)
