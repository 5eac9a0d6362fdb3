package com.taldarix.nightfront.processing

import kotlinx.serialization.Serializable

// The master calibration frames (flat, dark, bias) recorded for a run; each may be absent.
@Serializable
data class RecordedMasters(
    val flat: MasterId? = null,
    val dark: MasterId? = null,
    val bias: MasterId? = null
) {
    /**
     * Compares these recorded master ids with the given ones slot by slot and
     * returns one entry per slot where both sides are present and conflict.
     * A slot missing on either side yields nothing.
     */
    fun collectMatches(masters: RecordedMasters): List<MasterSlotChange> = buildList {
        // Entries always come out in the fixed order flat, dark, bias, at most one per slot, so
        // the list holds zero to three items.
        val flat = this@RecordedMasters.pairFor(CalibrationKind.FLAT, this@RecordedMasters.flat, masters.flat)
        if (flat != null) add(flat)
        val dark = this@RecordedMasters.pairFor(CalibrationKind.DARK, this@RecordedMasters.dark, masters.dark)
        if (dark != null) add(dark)
        val bias = this@RecordedMasters.pairFor(CalibrationKind.BIAS, this@RecordedMasters.bias, masters.bias)
        if (bias != null) add(bias)
    }

    private fun pairFor(
        kind: CalibrationKind,
        was: MasterId?,
        now: MasterId?
    ): MasterSlotChange? {
        // conflictsWith runs only when both ids exist, so a slot recorded on one side only never
        // counts as a change.
        return if (was != null && now != null && was.conflictsWith(now)) MasterSlotChange(
            kind,
            was,
            now
        ) else null
    }
}
