package com.taldarix.nightfront.processing

/**
 * The pure rules behind bucketing flats: whether two flats share their capture settings, whether
 * their setups and dates set them apart, and which existing groups a flat fits into.
 *
 * This is pure and does no I/O, so the rules are testable on their own.
 */
object FlatGrouper {

    /** One existing flat group: [flats] are the members written under [groupKey]. */
    data class Group(
        private val projectKey: String,
        val groupKey: String,
        val flats: List<FrameHeader?>,
    )

    /**
     * True when both frames are flats with matching settings, their setups conflict and the first
     * one's date lies more than the flat gap after the second one's.
     */
    fun compatible(
        flat: ResolvedMaster,
        representative: ResolvedMaster,
        useRotatorForFlats: Boolean,
    ): Boolean =
        flat.calibration == FrameKind.FLAT &&
            representative.calibration == FrameKind.FLAT &&
            matchesSettings(flat, representative, useRotatorForFlats) &&
            MasterId.of(flat.header).conflictsWith(MasterId.of(representative.header)) &&
            isDateGapTooLarge(flat.header, representative.header)

    /**
     * Two missing angles count as the same rotator, but a missing angle never matches a present
     * one.
     */
    private fun sameRotator(a: Double?, b: Double?): Boolean =
        if (a == null || b == null) a == null && b == null else FrameMath.isNear(a, b)

    /**
     * Filter and readout names are compared only after normalizing. The rotator is checked only
     * when useRotatorForFlats is set.
     */
    fun matchesSettings(
        flat: ResolvedMaster,
        representative: ResolvedMaster,
        useRotatorForFlats: Boolean,
    ): Boolean =
        FrameMath.normalizeKey(flat.filter) == FrameMath.normalizeKey(representative.filter) &&
            flat.gain == representative.gain &&
            flat.offset == representative.offset &&
            FrameMath.normalizeLabel(flat.readoutModeName) == FrameMath.normalizeLabel(representative.readoutModeName) &&
            flat.binning == representative.binning &&
            (!useRotatorForFlats || sameRotator(flat.rotatorDeg, representative.rotatorDeg))

    /**
     * The check is one-way: only a dated later than b by more than the flat gap counts. a earlier
     * than b gives a negative difference and false.
     */
    fun isDateGapTooLarge(a: FrameHeader, b: FrameHeader): Boolean {
        val da = a.dateObs
        val db = b.dateObs
        if (da == null && db == null) {
            // Without DATE-OBS on either side, compare when the masters were built.
            val ma = a.masterBuiltAt ?: return false
            // If either build time is missing, the gap cannot be judged and is not too large.
            val mb = b.masterBuiltAt ?: return false
            return ma.toEpochMilli() - mb.toEpochMilli() > MasterId.flatGapMillis()
        }
        /**
         * When one side has DATE-OBS and the other lacks it, the result is false.
         */
        return da != null && db != null && da.toEpochMilli() - db.toEpochMilli() > MasterId.flatGapMillis()
    }

    /** True when both headers are the same file or their setups don't conflict. */
    fun canShareGroup(a: FrameHeader, b: FrameHeader): Boolean =
        a.path.toAbsolutePath().normalize() == b.path.toAbsolutePath().normalize() ||
            !MasterId.of(a).conflictsWith(MasterId.of(b))

    /** The non-empty groups whose every member can share a group with [flat]. */
    fun groupsAccepting(groups: List<Group>, flat: FrameHeader): List<Group> =
        groups.filter { group ->
            group.flats.isNotEmpty() && group.flats.all { it != null && canShareGroup(it, flat) }
        }
}
