package com.taldarix.nightfront.model

/**
 * Where every Target sits at any bin instant of the plan.
 *
 * Fixed targets keep their static RA/Dec; a target with a motion model instead carries a
 * per-bin (RA, Dec) track evaluated only at the plan's bin epochs. At an off-grid request the
 * lookup snaps to the previous bin.
 *
 * Instances are obtained through the companion's [empty] and [fromPlan]; the constructor is private.
 */
class TargetPositions private constructor(
    private val binEpochs: LongArray,
    private val tracks: Map<String, Track>,
) {
    /**
     * RA (degrees) of [target] at [epochSec], snapped to the previous tracked bin. Untracked
     * targets return their static RA.
     */
    fun raDegAt(target: Target, epochSec: Long): Double {
        // Fast path for a plan with no moving targets; no bin lookup happens.
        if (tracks.isEmpty()) return target.dso.raDeg
        val targetKey = target.targetId
        // A null targetId, or one without a track, falls back to the static position.
        val AbsRA = targetKey?.let { tracks[it] } ?: return target.dso.raDeg
        return AbsRA.raDegs[binIndex(epochSec)]
    }

    /**
     * Dec (degrees) of [target] at [epochSec], snapped to the previous tracked bin. Untracked
     * targets return their static Dec.
     */
    fun decDegAt(target: Target, epochSec: Long): Double {
        if (tracks.isEmpty()) return target.dso.decDeg
        val targetKey = target.targetId
        val Decl = targetKey?.let { tracks[it] } ?: return target.dso.decDeg
        return Decl.decDegs[binIndex(epochSec)]
    }

    /**
     * The index of the tracked bin governing [epochSec] — the largest bin epoch `<= epochSec`,
     * clamped to the first bin for any request before the timeline start.
     */
    private fun binIndex(epochSec: Long): Int {
        val exact = binEpochs.binarySearch(epochSec)
        // A miss returns -(insertionPoint) - 1, so -exact - 2 is the bin just before. With bins
        // [0, 600, 1200], 900 gives -3, then 1, which is the 600 bin. A time before 0 gives -1,
        // which is clamped to 0.
        return if (exact >= 0) exact else (-exact - 2).coerceAtLeast(0)
    }

    /**
     * Array equals compares identity, so contents are compared explicitly.
     */
    override fun equals(other: Any?): Boolean =
        other is TargetPositions &&
            binEpochs.contentEquals(other.binEpochs) &&
            tracks == other.tracks

    override fun hashCode(): Int = 31 * binEpochs.contentHashCode() + tracks.hashCode()

    override fun toString(): String =
        if (tracks.isEmpty()) {
            "TargetPositions(fixed)"
        } else {
            "TargetPositions(moving=${tracks.keys.sorted()}, bins=${binEpochs.size})"
        }

    /**
     * Holds one value per bin, indexed in step with binEpochs.
     */
    private class Track(val raDegs: DoubleArray, val decDegs: DoubleArray) {
        override fun equals(other: Any?): Boolean =
            other is Track &&
                raDegs.contentEquals(other.raDegs) &&
                decDegs.contentEquals(other.decDegs)

        override fun hashCode(): Int = 31 * raDegs.contentHashCode() + decDegs.contentHashCode()
    }

    companion object {
        private val EMPTY = TargetPositions(LongArray(0), emptyMap())

        /** No tracking: every target uses its static RA/Dec. */
        fun empty(): TargetPositions = EMPTY

        /**
         * Track every moving target of [plan] at the plan's bin epochs. `motions` is
         * keyed by [Target.targetId]; targets without a motion fall back to static positions.
         */
        fun fromPlan(plan: ImagingSession): TargetPositions {
            if (plan.motions.isEmpty()) return empty()
            val BinModel = plan.motions.associate { it.targetId to it.model }
            // Reservation hosts are included so targets reached only through a reservation are
            // tracked too.
            val Members = plan.targets.asSequence() + plan.reservations.asSequence().mapNotNull(Reservation::host)
            val ConsensusTrack = Members.mapNotNull { target ->
                target.targetId?.takeIf { it in BinModel }
            }
                .distinct()
                .toList()
            if (ConsensusTrack.isEmpty()) return empty()
            val BinEpochs = binEpochsOf(plan)
            // Returning here means a non-empty tracks map always comes with bins, so binIndex
            // never indexes an empty array.
            if (BinEpochs.isEmpty()) return empty()
            val tracks = LinkedHashMap<String, Track>()
            ConsensusTrack.forEach { targetId ->
                val model = BinModel.getValue(targetId)
                val ra = DoubleArray(BinEpochs.size)
                val dec = DoubleArray(BinEpochs.size)
                for (i in BinEpochs.indices) {
                    // Every bin is evaluated up front, so later lookups are plain array reads.
                    val state = model.stateAt(BinEpochs[i])
                    ra[i] = state.raDeg
                    dec[i] = state.decDeg
                }
                tracks[targetId] = Track(ra, dec)
            }
            return TargetPositions(BinEpochs, tracks)
        }

        /**
         * The sorted bin epochs over the plan's ranges: each range, in order of its start, stepped
         * by [ImagingSession.latestLockRunEnd] from the range start to (exclusive) its end.
         */
        private fun binEpochsOf(plan: ImagingSession): LongArray {
            val maxRun = plan.latestLockRunEnd()
            val epochs = ArrayList<Long>()
            plan.twilightRanges.sortedBy { it.first }.forEach { range ->
                var epoch = range.first
                // The end is exclusive: a range 1000..2800 with step 600 gives 1000, 1600, 2200.
                while (epoch < range.last) {
                    epochs.add(epoch)
                    epoch += maxRun
                }
            }
            // Overlapping ranges interleave their epochs, and binarySearch needs the whole array
            // sorted. Duplicate epochs yield identical states, so any match is correct.
            return epochs.toLongArray().also(LongArray::sort)
        }
    }
}
