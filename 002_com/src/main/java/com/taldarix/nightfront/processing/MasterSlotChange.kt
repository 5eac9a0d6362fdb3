package com.taldarix.nightfront.processing

/** A retained slot now records a different master than before. */
data class MasterSlotChange(
    val kind: CalibrationKind,
    val was: MasterId,
    val now: MasterId,
) {
    /** One display line: kind, then the old and new master ids. */
    fun describeChange(): String = "${kind.label} ${was.displayName()} → ${now.displayName()}"
}
