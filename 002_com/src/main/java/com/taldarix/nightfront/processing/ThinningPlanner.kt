package com.taldarix.nightfront.processing

/**
 * Finds stacked masters that a new stack would build from fewer frames than
 * before, and decides whether to ask about them or to go ahead.
 */
object ThinningPlanner {

    /** [label] is composed by [planThinnings]; its words depend on how many
     *  groups are in the plan. */
    data class Thinning(
        val unit: StackUnit,
        val label: String,
        val stackedFrom: Int,
        val rejectedSince: Int,
        val notCalibratedNow: Int,
        val wouldUse: Int,
    ) {
        /**
         * For example 10 frames, 2 since rejected, 3 not calibrated and 5 used read "… was stacked
         * from 10 frames (2 since rejected); 3 of them are not calibrated now, so this stack would
         * use 5."
         */
        fun describe(): String {
            val since = if (rejectedSince > 0) " ($rejectedSince since rejected)" else ""
            val noun = if (stackedFrom == 1) "frame" else "frames"
            val were = if (notCalibratedNow == 1) "is" else "are"
            return "$label was stacked from $stackedFrom $noun$since; " +
                "$notCalibratedNow of them $were not calibrated now, so this stack " +
                "would use $wouldUse."
        }
    }

    /** [stackAnyway] : the units the person allowed through. */
    data class Answer(val stackAnyway: Set<StackUnit>)

    /**
     * Ask holds the question to put to the person; Proceed carries the thinnings to leave
     * unstacked.
     */
    sealed interface ThinningDecision {
        data class Ask(val thinnings: List<Thinning>) : ThinningDecision
        data class Proceed(val refused: List<Thinning>) : ThinningDecision {
            val refusedUnits: Set<StackUnit>
                get() = refused.mapTo(HashSet()) { it.unit }
        }
    }

    /** Every unit of the unblocked stacks whose recorded master has more members
     *  left after [rejected] than the unit now has frames. Empty when [map] is. */
    fun planThinnings(
        plan: List<PlannedStack>,
        map: Map<StackUnit, StackedMaster>,
        rejected: Set<Long>,
    ): List<Thinning> {
        if (map.isEmpty()) return emptyList()
        // With several groups, every label has to say which group it belongs to.
        val perFilter = plan.count { it.blocked == null } > 1
        return plan.filter { it.blocked == null }.flatMap { stack ->
            stack.stackableBlocks.mapNotNull { block ->
                val unit = StackedMasterRecord.toStackUnit(stack.group.key, block)
                // A unit with no recorded master can never be a thinning.
                val record = map[unit] ?: return@mapNotNull null
                // Members of the master that have not been rejected since.
                val remaining = record.integrated.filter { it !in rejected }
                val wouldUse = block.frames.size
                // Only strictly fewer frames count: with 10 members and 2 rejected, 8 remain, so 7
                // frames is a thinning and 8 is not.
                if (wouldUse >= remaining.size) return@mapNotNull null
                // Members are matched by epoch-millisecond stamp, so a frame without observedAt
                // counts as not calibrated now.
                val currentStamps = block.frames.mapNotNullTo(HashSet()) { it.dateObs?.toEpochMilli() }
                Thinning(
                    unit = unit,
                    label = listOf(perFilter.takeIf { it }?.let { stack.group.firstLabel() }, block.filter, stack.group.key.binning)
                        .filterNotNull().joinToString(" "),
                    stackedFrom = record.integrated.size,
                    rejectedSince = record.integrated.size - remaining.size,
                    notCalibratedNow = remaining.count { it !in currentStamps },
                    wouldUse = wouldUse,
                )
            }
        }
    }

    /** Asks when there are thinnings and no answer yet; otherwise proceeds,
     *  refusing every thinned unit the answer did not allow through. */
    fun decide(thinnings: List<Thinning>, answer: Answer?): ThinningDecision =
        if (answer != null || thinnings.isEmpty())
            /**
             * With no answer this is only reached for an empty list; with an answer, every unit
             * not in stackAnyway is refused.
             */
            ThinningDecision.Proceed(thinnings.filter { answer?.stackAnyway?.contains(it.unit) != true })
        else ThinningDecision.Ask(thinnings)

    /** Drops the frames that belong to any of [units]. */
    fun excludeUnits(frames: List<FrameHeader>, units: Set<StackUnit>): List<FrameHeader> =
        if (units.isEmpty()) frames else frames.filter { StackedMasterRecord.unitFromFrame(it) !in units }

    /**
     * The hint differs when several groups are involved.
     */
    fun refusalMessage(thinning: Thinning, multipleGroups: Boolean): String {
        val alternative =
            if (multipleGroups) "Calibrate first, or run this project's own Stack, which still asks."
            else "Calibrate first, or tick it to stack anyway."
        return "✗ ${thinning.describe()} Not stacked: its current master is left as it is. $alternative"
    }

}
