package com.taldarix.nightfront.ui.components

import com.taldarix.nightfront.model.FilterPlan
import com.taldarix.nightfront.model.ImagingSession
import com.taldarix.nightfront.model.Target
import com.taldarix.nightfront.model.plan.ManualBlock
import com.taldarix.nightfront.model.plan.ManualPlan
import com.taldarix.nightfront.scheduler.BinInfo
import com.taldarix.nightfront.scheduler.ScheduleDecoder
import com.taldarix.nightfront.scheduler.SchedulePlanner
import com.taldarix.nightfront.compile.CompiledManualPlan
import kotlin.math.abs

/// Snap `time` to the nearest of `candidates` when that one lies within
/// `tolerance` seconds. Otherwise it falls back to a plain 60-second snap.
fun nearestWithin(time: Long, candidates: List<Long>, tolerance: Long = 300): Long {
    // An empty list gives null and falls through to the minute snap; on a tie the first candidate
    // wins.
    val nearest = candidates.minByOrNull { abs(it - time) }
    // The tolerance is inclusive, so a candidate exactly 300 seconds away is still taken.
    if (nearest != null && abs(nearest - time) <= tolerance) return nearest
    // Integer division rounds non-negative times down to the minute, e.g. 1030 becomes 960.
    return (time / 60) * 60
}

/// Start and end of every *other* block than `blockId`.
fun edgesExcluding(plan: ManualPlan, blockId: String?): List<Long> =
    plan.blocks.filter { it.id != blockId }
        .flatMap { listOf(it.startEpochSec, it.endEpochSec) }

/// Rigidly move a block so it starts at `startEpochSec`, keeping its duration,
/// and rebuild the plan sorted by start.
fun replaceBlockAt(plan: ManualPlan, blockId: String, startEpochSec: Long): ManualPlan {
    // Only the start is copied and durationSec stays the same. An unknown id leaves every block
    // unchanged.
    val replaced = plan.blocks.map { if (it.id == blockId) it.copy(startEpochSec = startEpochSec) else it }
    // The plan is re-sorted because the moved block may now pass its neighbours.
    return ManualPlan(replaced).sortedByStart()
}

/// Trim one edge of a block to an absolute time, keeping the other edge fixed:
/// [endEpochSec] moves the end (start fixed) and, when no end is given,
/// [startEpochSec] moves the start (end fixed). The block keeps at least
/// [minDurationSec], and never less than 60 seconds.
fun trimBlock(
    plan: ManualPlan,
    blockId: String,
    minDurationSec: Long,
    startEpochSec: Long? = null,
    endEpochSec: Long? = null,
): ManualPlan {
    val minDur = minDurationSec.coerceAtLeast(60)
    val trimmed = plan.blocks.map { block ->
        if (block.id != blockId) return@map block
        // When both edges are given, only the end moves. An unknown id, or no edge at all, leaves
        // the plan unchanged.
        when {
            endEpochSec != null -> {
                // With start 1000 and minDur 600, a requested end of 1200 becomes 1600.
                val newEnd = endEpochSec.coerceAtLeast(block.startEpochSec + minDur)
                block.copy(durationSec = newEnd - block.startEpochSec)
            }
            startEpochSec != null -> {
                // With end 5000 and minDur 600, a requested start of 4800 is held back to 4400.
                val newStart = startEpochSec.coerceAtMost(block.endEpochSec - minDur)
                block.copy(startEpochSec = newStart, durationSec = block.endEpochSec - newStart)
            }
            else -> block
        }
    }
    return ManualPlan(trimmed).sortedByStart()
}

/// A new block at `startSec` sized to `target`'s minimum imaging time (one hour
/// when that is not positive), placed on the 60-second bin boundary.
fun newBlock(target: Target, startSec: Long, id: String): ManualBlock {
    // Multiplying by 60L keeps the product in Long. Zero or negative minutes fall back to 3600
    // seconds.
    val defaultDurationSec = target.minimumImagingTimeMinutes * 60L
    return ManualBlock(
        id = id,
        targetName = target.displayName,
        filterNames = emptyList(),
        startEpochSec = (startSec / 60) * 60,
        durationSec = if (defaultDurationSec > 0) defaultDurationSec else 60L * 60,
    )
}

/// Time ranges where [target] is valid in the schedule bins. Each range is
/// `startSec..endSec`, from the first active bin's start to one step past the
/// last active bin; an inactive bin or a change of night ends a range, so a
/// target can return several.
fun activeRanges(target: Target, session: ImagingSession, bins: List<BinInfo>): List<LongRange> {
    val step = ScheduleDecoder.DecoderHelpers.getStepSize(session)
    val ranges = mutableListOf<LongRange>()
    var startSec: Long? = null
    var endSec = 0L
    var lastNight: Int? = null
    // Only an inactive bin or a change of night closes a range; a time gap between two active bins
    // does not.
    for (bin in bins.sortedBy { it.epochSec }) {
        // This is an identity match, so only the very Target instance in the session counts.
        val active = bin.validBlocks.any { it.target === target }
        // An active bin of another night starts a new range.
        if (active && startSec != null && lastNight != null && bin.nightIdx != lastNight) {
            ranges.add(startSec..endSec)
            startSec = null
        }
        if (active) {
            if (startSec == null) startSec = bin.epochSec
            // With step 300, active bins at 1000 and 1300 give the range 1000..1600.
            endSec = bin.epochSec + step
            lastNight = bin.nightIdx
        } else if (startSec != null) {
            ranges.add(startSec..endSec)
            startSec = null
            lastNight = null
        }
    }
    // This closes a range that is still open after the last bin.
    startSec?.let { ranges.add(it..endSec) }
    return ranges
}

/// The per-filter option list for `block`. Each option carries three
/// independent flags: whether more than half of the filter's share is left at
/// the block's start (`couldImageWithFilter`), taken from the compiled plan's
/// `remainingAtStart` when present and from the filter plan otherwise; whether
/// every bin the block overlaps can image the target with that filter
/// (`isReachable`); and whether the filter matches the switched-off set.
fun buildFilterChecks(
    block: ManualBlock,
    session: ImagingSession,
    bins: List<BinInfo>,
    compiled: CompiledManualPlan?,
    switchedOff: Set<String>,
): List<FilterOption> {
    // An unknown target name gives no options; if names are duplicated, the first match wins.
    val target = session.targets.firstOrNull { it.displayName == block.targetName } ?: return emptyList()
    val step = ScheduleDecoder.DecoderHelpers.getStepSize(session)
    // Bins and the block are treated as half-open. With step 300 and block 1000 to 1600, the bin
    // at 700 is left out and the bin at 1500 is kept.
    val overlapping = bins.filter { it.epochSec + step > block.startEpochSec && it.epochSec < block.endEpochSec }
    // Without a compiled plan or a diagnostic for this block, the fraction comes from remaining /
    // total.
    val remainingAtStart = compiled?.diagnostics?.get(block.id)?.remainingAtStart
    return target.filters.map { fp: FilterPlan ->
        val fraction =
            remainingAtStart?.entries?.firstOrNull { it.key.target === target && it.key.filterPlan === fp }?.value?.toDouble()
                ?: fp.exposureCount.toDouble()
        FilterOption(
            filterName = fp.filter.name,
            hasDemand = fraction > 0.5,
            feasibleThroughout = overlapping.isNotEmpty() &&
                overlapping.all { bin -> bin.validBlocks.any { it.target === target && it.filterPlan === fp } },
            switchedOff = SchedulePlanner.matchesFilters(fp, switchedOff),
        )
    }
}
