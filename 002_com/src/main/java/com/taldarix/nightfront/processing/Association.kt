/*
 * Bundles a light group with its chosen bias, dark and flat masters, plus gaps and notes;
 * hasNoGaps means no gaps.
 */
package com.taldarix.nightfront.processing

data class Association(
    val group: LightGroup,
    val bias: MasterChoice?,
    val dark: MasterChoice?,
    val flat: MasterChoice?,
    val gaps: List<MasterGap>,
    val notes: List<String>,
    // Empty by default.
    val pinnedKinds: Set<FrameKind> = emptySet(),
) {
    val hasNoGaps: Boolean get() = gaps.isEmpty()
}
