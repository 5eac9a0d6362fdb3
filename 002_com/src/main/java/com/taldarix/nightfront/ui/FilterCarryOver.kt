package com.taldarix.nightfront.ui

import com.taldarix.nightfront.model.CameraControls
import java.util.IdentityHashMap

/**
 * Carries accepted exposures from a superseded night plan to its
 * replacement, matched by filter and per-frame length, and notes the
 * gain / offset / readout changes between them. Applying a plan replaces
 * a session's staged entries.
 */
object FilterCarryOver {

    /** A slot with frames banked under the superseded plan but no longer
     *  in its set by the replacement. */
    data class DroppedFrames(
        val filterName: String,
        val exposureSeconds: Int,
        val acceptedSeconds: Int,
    ) {
        /** Whole frames banked: accepted seconds over the per-frame length. */
        fun acceptedPerSecond(): Int = acceptedSeconds / exposureSeconds.coerceAtLeast(1)

        override fun toString(): String =
            "Dropped(filterName=$filterName, exposureSeconds=$exposureSeconds, acceptedSeconds=$acceptedSeconds)"
    }

    /** A matched slot with banked frames whose gain, offset or readout
     *  recipe changed in the replacement. */
    data class MovedFrames(
        val filterName: String,
        val exposureSeconds: Int,
        val acceptedSeconds: Int,
        /** "gain 253 → 264, offset 30 → 28" — whatever drifted. */
        val change: String,
    ) {
        /**
         * Integer division, e.g. 1000 s at 300 s per frame gives 3. A length of zero or less
         * counts as 1, so it never divides by zero.
         */
        fun acceptedPerSecond(): Int = acceptedSeconds / exposureSeconds.coerceAtLeast(1)

        override fun toString(): String =
            "Moved(filterName=$filterName, exposureSeconds=$exposureSeconds, acceptedSeconds=$acceptedSeconds, change=$change)"
    }

    /** The outcome of a plan replacement: the old slots with accepted
     *  frames that the new plan no longer has, and the matched slots
     *  whose recipe changed. */
    internal data class CarryResult(
        val dropped: List<DroppedFrames>,
        val moved: List<MovedFrames>,
    ) {
        override fun toString(): String = "Carry(dropped=$dropped, moved=$moved)"
    }

    /** One session's carry plan — the mapped entries plus what would be
     *  dropped or moved, so applying it reuses the planned entries. */
    class CarryPlan(
        val session: BookingForm,
        val entries: List<ExposurePlan>,
        val droppedList: List<DroppedFrames>,
        val movedList: List<MovedFrames>,
    )

    /** Map the new header plan's per-filter decisions onto master-plan
     *  entries; a missing moon profile comes from [defaultProfile]. */
    internal fun mapEntries(
        plan: PlannedTarget,
        defaultProfile: (String) -> String,
    ): List<ExposurePlan> = plan.items.map { h ->
        ExposurePlan(
            filter = h.filter,
            planned = h.planned,
            acceptedSeconds = 0,
            exposureSeconds = h.exposureSeconds,
            gain = h.gain,
            offset = h.offset,
            moonProfileName = h.moonProfileName ?: defaultProfile(h.filter.name),
            ditherFrequency = h.ditherFrequency,
            readoutMode = h.readoutMode,
        )
    }

    /** Greedily match [new] to [old] by `filterName` + `exposureSeconds`,
     *  running a four-tier loop (exact gain+offset → gain-only →
     *  offset-only → name+length-only). Each tier only consumes matches
     *  the stricter tiers missed. Every [new] entry's `acceptedSeconds`
     *  is set to that of its matched [old] entry, or zero if none.
     *  Returns the [old] frames the new plan dropped and the matched
     *  slots whose parameters changed. */
    internal fun planCarry(
        old: List<ExposurePlan>,
        new: List<ExposurePlan>,
        controls: CameraControls,
    ): CarryResult {
        // Old entries grouped by filter and per-frame length. Matching removes from these lists,
        // so whatever is left afterwards is the set of old entries the new plan did not take,
        // which becomes the dropped list.
        val buckets = old.groupBy { it.filter.name to it.exposureSeconds }
            .mapValues { (_, v) -> v.toMutableList() }

        // Keyed by reference, so new entries with identical fields each keep their own match.
        val matched = IdentityHashMap<ExposurePlan, ExposurePlan>()

        // Strictest tier first: gain and offset, gain only, offset only, then any.
        val tiers: List<(ExposurePlan, ExposurePlan) -> Boolean> = listOf(
            { o, n -> o.gain == n.gain && o.offset == n.offset },
            { o, n -> o.gain == n.gain },
            { o, n -> o.offset == n.offset },
            { _, _ -> true },
        )
        // Tiers form the outer loop, so every new entry gets a chance at a stricter match before
        // any entry takes a looser one. For example, with old A (gain 100) and B (gain 200) and
        // new X (gain 200) and Y (gain 100), X takes B and Y takes A rather than X grabbing A
        // first.
        for (matches in tiers) {
            for (entry in new) {
                // Already matched in a stricter tier, so each new entry takes at most one old
                // entry.
                if (matched.containsKey(entry)) continue
                val bucket = buckets[entry.filter.name to entry.exposureSeconds] ?: continue
                // Within a tier, the first remaining old entry in list order wins.
                val hit = bucket.firstOrNull { matches(it, entry) }
                if (hit != null) {
                    // Removing the hit means no old entry can be matched twice.
                    bucket.remove(hit)
                    matched[entry] = hit
                }
            }
        }

        // Every new entry is overwritten, and unmatched ones get zero whatever they held before.
        new.forEach { entry ->
            entry.acceptedSeconds = matched[entry]?.acceptedSeconds ?: 0
        }

        val movedDetails = new.mapNotNull { entry ->
            val hit = matched[entry] ?: return@mapNotNull null
            // Slots with nothing banked are never reported as moved, even when their recipe
            // changed.
            if (hit.acceptedSeconds <= 0) return@mapNotNull null
            val change = describeChange(hit, entry, controls)
            // Empty when nothing differs that [controls] exposes, for example an offset change on
            // a camera without offset control.
            if (change.isEmpty()) return@mapNotNull null
            MovedFrames(entry.filter.name, entry.exposureSeconds, hit.acceptedSeconds, change)
        }

        // the old acceptances in slots the new plan no longer captures
        val dropped = buckets.values.flatten()
            .filter { it.acceptedSeconds > 0 }
            .map { DroppedFrames(it.filter.name, it.exposureSeconds, it.acceptedSeconds) }

        return CarryResult(dropped, movedDetails)
    }

    /** "gain 253 → 264, offset 30 → 28". A missing readout mode reads
     *  "default". Offset and readout count only where [controls] has
     *  them. */
    private fun describeChange(
        old: ExposurePlan,
        new: ExposurePlan,
        controls: CameraControls,
    ): String = buildList {
        if (old.gain != new.gain) add("gain ${old.gain} → ${new.gain}")
        // Offset differences are ignored when the camera has no offset control.
        if (controls.hasOffset && old.offset != new.offset) add("offset ${old.offset} → ${new.offset}")
        if (controls.hasReadoutMode && old.readoutMode != new.readoutMode) {
            // A null mode prints as "default" on both sides, but null against a named mode still
            // counts as a change.
            add("readout ${old.readoutMode ?: "default"} → ${new.readoutMode ?: "default"}")
        }
    }.joinToString(", ")

    /** Map + carry for one session. The banner preview and
     *  [applyPlan]'s execution walk the same plan. */
    fun planSession(
        session: BookingForm,
        plan: PlannedTarget,
        controls: CameraControls,
        defaultProfile: (String) -> String,
    ): CarryPlan {
        val entries = mapEntries(plan, defaultProfile)
        // acceptedSeconds is carried into the entries now. Applying the plan later does not
        // recompute it, so acceptances made after planning are not reflected.
        val carried = planCarry(session.events.toList(), entries, controls)
        return CarryPlan(session, entries, carried.dropped, carried.moved)
    }

    /** Plan every live session under one plan — the preview. */
    fun planAll(
        sessions: List<BookingForm>,
        plan: PlannedTarget,
        defaultProfile: (String) -> String,
    ): List<CarryPlan> = planAllWith(sessions, plan, CameraControls.DEFAULT, defaultProfile)

    /** Controls-aware variant: offset and readout drift only count as
     *  movement where [controls] has them. */
    fun planAllWith(
        sessions: List<BookingForm>,
        plan: PlannedTarget,
        controls: CameraControls,
        defaultProfile: (String) -> String,
    ): List<CarryPlan> = sessions.map { planSession(it, plan, controls, defaultProfile) }

    /** True when any plan drops or moves frames. */
    fun hasDroppedOrMoved(plans: List<CarryPlan>): Boolean =
        plans.any { it.droppedList.isNotEmpty() || it.movedList.isNotEmpty() }

    /** Apply one plan: replace its session's staged set with the mapped
     *  entries + carried frames. */
    fun applyPlan(carryPlan: CarryPlan) {
        // The session ends holding exactly the planned entries, and old entries with no match are
        // discarded. The planned entry objects themselves are inserted.
        carryPlan.session.events.clear()
        carryPlan.session.events.addAll(carryPlan.entries)
    }

    /** Plan and apply every live session. */
    fun applyAll(
        sessions: List<BookingForm>,
        plan: PlannedTarget,
        defaultProfile: (String) -> String,
    ) {
        // Uses CameraControls.DEFAULT. Every session is applied regardless of dropped or moved
        // frames.
        planAll(sessions, plan, defaultProfile).forEach(::applyPlan)
    }
}
