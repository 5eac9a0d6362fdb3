package com.taldarix.nightfront.planning

// Per-night slot states of a schedule: a slot a placement covers holds null,
// any other slot the state that explains why it stayed empty.
class SlotGrid(private val schedule: SchedulePlan) {
    private val slots: List<Array<SlotState?>>
    // Total length of the slots that hold a state, in bin seconds.
    val coverageHours: Double

    init {
        val nights = schedule.nightCount
        val rows = ArrayList<Array<SlotState?>>(nights)

        for (night in 0 until nights) {
            // maskSizes sets the row length, so coveredNights[night] needs at least that many
            // entries.
            val size = schedule.maskSizes[night]
            val row = arrayOfNulls<SlotState>(size)
            for (i in 0 until size) {
                row[i] = if (schedule.coveredNights[night][i]) null else nothingState(night, i)
            }
            rows += row
        }
        slots = rows

        // Only slots that hold a state, meaning empty ones, are counted. Example: 3 such slots
        // with binSeconds 300.0 give 900.0.
        val covered = (0 until schedule.nightCount).sumOf { i ->
            slots[i].count { it != null }
        }
        coverageHours = covered * schedule.binSeconds
    }

    // Returns null for a slot a placement covers, else why it stayed empty.
    fun getSlot(night: Int, i: Int): SlotState? = slots[night][i]
    fun hasSlot(night: Int, i: Int): Boolean = slots[night][i] != null

    private fun nothingState(night: Int, i: Int): SlotState {
        // The checks run in order. MOON is returned only when some target passes the altitude mask
        // but none passes allMasks.
        val active = schedule.coveringTargets
        if (active.isEmpty()) return SlotState.NOTHING_ACTIVE
        val anyAlt = active.any { schedule.targetMasks[it][night][i] }
        if (!anyAlt) return SlotState.ALTITUDE
        val anyAll = active.any { schedule.allMasks[it][night][i] }
        return if (anyAll) SlotState.MIXED else SlotState.MOON
    }
}
