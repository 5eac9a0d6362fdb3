package com.taldarix.nightfront.scheduling

import com.taldarix.nightfront.model.Target

/**
 * Per-target visibility, moon and dark masks together with the per-filter visibility data.
 */
public class TargetMaskSet(
   val target: Target,
   val visibleMasks: List<BooleanArray>,
   val moonMasks: List<BooleanArray>,
   val darkMasks: List<BooleanArray>,
   val plans: List<FilterVisibility>
)
