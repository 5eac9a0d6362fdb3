package com.taldarix.nightfront.scheduling

/**
 * The per-night, per-target, per-filter series computed by the feasibility pass. One night record
 * per twilight range; per target, the masks the evaluation computed. [binSeconds] is the shared
 * bin size every mask is indexed by.
 */
class NightlySeries(
    val binSeconds: Long,
    val nights: List<NightRecord>,
    val targets: List<TargetMaskSet>,
)
