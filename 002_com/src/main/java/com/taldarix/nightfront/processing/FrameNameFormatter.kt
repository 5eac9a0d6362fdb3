/*
 * Splits frame headers into calibration frames and light frames, then plans master stacks from the
 * lights. planStacks puts lights in time-then-path order, drops repeated paths, groups them by
 * normalized target and binning, and passes each group to buildGroup. buildGroup splits a group
 * into per-filter blocks with consecutive frame index ranges, then derives warnings and an
 * optional blocking reason. planNotes adds notes that span groups. All working state is local to
 * each call; the object's fields are fixed comparators and a type set.
 */
package com.taldarix.nightfront.processing

import com.taldarix.nightfront.app.RunStatus
import java.time.Instant
import kotlin.math.floor

/** Pure naming and grouping decisions for master-stack outputs, kept free of I/O. */
object FrameNameFormatter {
    /**
     * A frame whose imageType is in this set, or whose isMaster flag is set, goes to the
     * calibration list and is never stacked.
     */
    private val CALIBRATION_TYPES = setOf(FrameKind.BIAS, FrameKind.DARK, FrameKind.FLAT, FrameKind.DARKFLAT)

    /** Observation time ascending (a missing time counts as the epoch), then path ascending. */
    private val OBSERVED_AT_ORDER: Comparator<FrameHeader> = compareBy<FrameHeader> { it.dateObs ?: Instant.EPOCH }

    /**
     * The path tie-break gives equal times a fixed order. It also decides which copy of a repeated
     * path survives distinctBy in planStacks.
     */
    private val FRAME_ORDER: Comparator<FrameHeader> = OBSERVED_AT_ORDER
        .then(compareBy<FrameHeader> { it.path.toString() })

    /** Stacks group by target first, binning second, each absent coordinate after present. */
    private val TARGET_NAME_ORDER: Comparator<StackGroup> =
        compareBy<StackGroup, String?>(nullsLast(naturalOrder())) { it.key.target }
    /**
     * Binning is compared only when two targets tie.
     */
    private val GROUP_ORDER: Comparator<StackGroup> = TARGET_NAME_ORDER
        .thenComparing(compareBy<StackGroup, String?>(nullsLast(naturalOrder())) { it.key.binning })

    /** Normalized through RunStatus and lowercased; null when missing or empty. */
    fun normalizeFilter(filter: String?): String? = filter
        ?.let(RunStatus::collapseWhitespace)
        ?.lowercase()
        ?.ifEmpty { null }

    /**
     * Calibration frames are returned in input order, neither sorted nor deduplicated. Only the
     * stacked groups are sorted.
     */
    fun planStacks(frames: List<FrameHeader>, options: StackPlanOptions): StackPlan {
        val calibrationFrames = frames.filter { it.isMaster || it.imageType in CALIBRATION_TYPES }
        // This filter is the exact negation of the one above, so each frame lands in exactly one
        // of the two lists.
        val lightFrames = frames.filter { !it.isMaster && it.imageType !in CALIBRATION_TYPES }

        // Sorting happens before distinctBy, so the earliest-observed frame for a path is the one
        // kept.
        val stackFrames = lightFrames
            .sortedWith(FRAME_ORDER)
            // Keeps only the first frame seen for each path.
            .distinctBy { it.path }

        // Groups keep first-seen order here; GROUP_ORDER sorts the finished stacks.
        val groupedFrames = LinkedHashMap<StackGroupKey, MutableList<FrameHeader>>()
        for (frame in stackFrames) {
            // The target is lowercased through normalizeFilter, so "M31" and "m31" fall into one
            // group.
            val key = StackGroupKey(
                target = normalizeFilter(frame.objectName),
                binning = FrameMath.dimensionString(frame),
            )
            groupedFrames.getOrPut(key) { mutableListOf() }.add(frame)
        }
        // The finished stacks are ordered by applying GROUP_ORDER to the StackGroup each one
        // wraps.
        val groups = groupedFrames.map { (key, list) -> buildGroup(key, list, options) }
            .sortedWith { left, right -> GROUP_ORDER.compare(left.group, right.group) }

        return StackPlan(groups, calibrationFrames, planNotes(groups))
    }

    private fun buildGroup(
        key: StackGroupKey,
        frames: List<FrameHeader>,
        options: StackPlanOptions,
    ): PlannedStack {
        val byFilter = LinkedHashMap<String?, MutableList<FrameHeader>>()
        for (frame in frames) {
            // Blocks are keyed by FrameMath.normalizeKey of the filter. A null key sorts after
            // every named filter below.
            byFilter.getOrPut(FrameMath.normalizeKey(frame.filter)) { mutableListOf() }.add(frame)
        }

        // This is a running 1-based counter across the sorted filter blocks. For example, blocks
        // of 3 and 5 frames get the ranges 1–3 and 4–8.
        var frameIndex = 1
        val blocks = byFilter.keys.sortedWith(nullsLast(naturalOrder())).mapIndexed { _, filterKey ->
            val list = byFilter.getValue(filterKey)
            // The label is the trimmed text of the first non-blank raw filter in the block, so its
            // case comes from that frame. It is "Unfiltered" when no frame names a filter.
            val label = list.firstNotNullOfOrNull { it.filter?.trim()?.takeIf(String::isNotEmpty) } ?: "Unfiltered"
            val fromIndex = frameIndex
            frameIndex += list.size
            FilterBlock(label, list, fromIndex, frameIndex - 1)
        }

        val group = StackGroup(key, blocks)
        val warnings = mutableListOf<String>()

        val tooFewForAnyMaster = blocks.filter { it.frames.size < options.minFramesPerFilter }
        // Keys are fromIndex values, which are unique because every block holds at least one
        // frame. A value reads like "Ha: only 2 frames; a stack needs at least 3".
        val noMasterableFilter = tooFewForAnyMaster.associate { it.fromIndex to run {
            val n = it.frames.size
            val unit = plural(it.frames.size)
            val min = if (options.floorEngine != null) {
                "${options.floorEngine.label} needs at least ${options.minFramesPerFilter} to integrate"
            } else {
                "a stack needs at least ${options.minFramesPerFilter}"
            }
            "${it.filter}: only $n frame$unit; $min"
        } }

        // The whole-group check runs first, so a group with a single frame gets the registration
        // message even if its filter is also under the minimum.
        val blocking: String? = when {
            group.allFrames.size < 2 -> {
                val n = group.allFrames.size
                "only $n calibrated light${plural(n)} for this target — " +
                    "registration and integration both need at least 2"
            }
            // Every block fell below the per-filter minimum, so no master light is possible at
            // all.
            noMasterableFilter.size == blocks.size -> {
                val minimum = if (options.floorEngine != null) {
                    " (${options.floorEngine.label}'s minimum)"
                } else {
                    ""
                }
                "no filter has at least ${options.minFramesPerFilter} frames$minimum — " +
                    blocks.joinToString(", ") { describeFilterBlock(it) }
            }
            else -> null
        }

        // This warning is given only when the group is not already blocked, which keeps one
        // problem from being reported twice.
        if (blocking == null && noMasterableFilter.isNotEmpty()) {
            warnings += "no master light for ${noMasterableFilter.values.joinToString("; ")} — fewer than " +
                "${options.minFramesPerFilter} frames; those frames still register with the rest"
        }

        // Blocks already reported as unmasterable are excluded, so no block is listed both here
        // and in the warning above.
        val thin = blocks.filter {
            it.fromIndex !in noMasterableFilter && it.frames.size < options.warnBelowFramesPerFilter
        }
        if (thin.isNotEmpty()) {
            warnings += "thin: ${thin.joinToString(", ") { describeThinBlock(it) }} — fewer than " +
                "${options.warnBelowFramesPerFilter} frames leaves pixel rejection little to work with"
        }

        // Only blocks that can produce a master are checked for mixed exposure and gain.
        val trainable = blocks.filter { it.fromIndex !in noMasterableFilter }

        /*
         * Mixed exposures only produce a warning, never a block: pixel rejection assumes comparable
         * frames within one filter.
         */
        val mixedExposureFilters = trainable
            .mapNotNull { block ->
                val exposures = block.frames.map { FrameMath.roundToThousandth(it.exposureSec) }.distinct()
                // Exposures are compared after FrameMath.roundToThousandth. A missing exposure
                // counts as its own value, sorts last, and prints as "unstated".
                if (exposures.size < 2) {
                    null
                } else {
                    "${block.filter} (${exposures.sortedWith(nullsLast(naturalOrder())).joinToString(", ") { formatExposure(it) }})"
                }
            }
        if (mixedExposureFilters.isNotEmpty()) {
            warnings += "mixed exposures integrated together in ${mixedExposureFilters.joinToString("; ")} — " +
                "deliberate for many projects, but pixel rejection assumes comparable frames"
        }

        /*
         * Reported separately from the exposure warning above, even when both name the same filter.
         */
        val mixedGainFilters = trainable
            .mapNotNull { block ->
                val gains = block.frames.map { it.gain }.distinct()
                // A missing gain counts as a distinct value, so one null among equal gains still
                // triggers the warning.
                if (gains.size < 2) {
                    null
                } else {
                    "${block.filter} (${gains.sortedWith(nullsLast(naturalOrder())).joinToString(", ") { formatGain(it) }})"
                }
            }
        if (mixedGainFilters.isNotEmpty()) {
            warnings += "mixed gain integrated together in ${mixedGainFilters.joinToString("; ")} — the frames " +
                "are already calibrated, but rejection assumes comparable frames"
        }

        if (key.target == null) {
            warnings += "these frames state no OBJECT keyword, so they are pooled as one target — if " +
                "this project is a mosaic, its panels cannot be told apart here"
        }
        if (key.binning == null) {
            warnings += "binning is not stated (no XBINNING/YBINNING), so these frames are pooled — " +
                "frames of different binning cannot share one sequence"
        }

        /*
         * Blocks whose labels differ only in case would write their masters to one file.
         */
        val duplicates = blocks
            .groupBy { it.filter.lowercase() }
            .filterValues { it.size > 1 }
            .keys
        // The grouping is on the lowercased labels, so "Ha" and "HA" are reported as one shared
        // name.
        if (duplicates.isNotEmpty()) {
            warnings += "two filter blocks share the name ${duplicates.joinToString(", ")} — their masters " +
                "would write to one file; rename the filter or stack them separately"
        }

        // The map of unmasterable blocks is returned as well, keyed by each block's first frame
        // index.
        return PlannedStack(group, warnings, blocking, noMasterableFilter)
    }

    /** One plan note per target that spans several binnings, and one for several targets overall. */
    private fun planNotes(groups: List<PlannedStack>): List<String> {
        val notes = mutableListOf<String>()

        // Groups share a target key only when their binning differs, so each entry here is one
        // target split across binnings.
        groups
            .groupBy { it.group.key.target }
            .filterValues { it.size > 1 }
            .values
            .forEach { sameTarget ->
                val name = sameTarget.firstNotNullOfOrNull { it.group.firstLabel() } ?: "frames with no OBJECT"
                notes += "$name stacks as ${sameTarget.size} separate masters, split by binning " +
                    "(${sameTarget.joinToString(", ") { describeStackTarget(it) }}) — different binning " +
                    "is a different pixel grid and cannot share one sequence"
            }

        // A null target is excluded from this count, so the pooled group of frames with no OBJECT
        // keyword does not count as a target.
        val distinctTargets = groups.mapNotNull { it.group.key.target }.distinct()
        if (distinctTargets.size > 1) {
            notes += "${distinctTargets.size} targets/panels stack separately " +
                "(${groups.mapNotNull { it.group.firstLabel() }.distinct().joinToString(", ")}) — a mosaic's " +
                "panels do not share a reference frame"
        }

        return notes
    }

    /**
     * This gives "s" for any count except 1, including 0.
     */
    private fun plural(count: Int): String = if (count == 1) "" else "s"

    /** Whole numbers print without a decimal part. */
    private fun formatNumber(value: Double): String =
        if (value.isFinite() && value == floor(value)) value.toLong().toString() else value.toString()

    /** A missing exposure prints as "unstated". */
    private fun formatExposure(value: Double?): String = value?.let { "${formatNumber(it)} s" } ?: "unstated"

    /**
     * A missing gain prints as "unstated", to match formatExposure.
     */
    private fun formatGain(value: Int?): String = value?.toString() ?: "unstated"

    private fun describeFilterBlock(block: FilterBlock): String = "${block.filter} ${block.frames.size}"

    private fun describeThinBlock(block: FilterBlock): String = "${block.filter} ${block.frames.size}"

    /**
     * A null binning prints as "unstated" in the split-by-binning note.
     */
    private fun describeStackTarget(group: PlannedStack): String = group.group.key.binning ?: "unstated"
}
