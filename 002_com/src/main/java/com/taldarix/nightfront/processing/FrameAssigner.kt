package com.taldarix.nightfront.processing

/**
 * Maps catalogued light frames to a session's panel rows and produces a total
 * (absolute) accepted-seconds proposal.
 *
 * Matching uses EXACT filter + exposure plus gain and offset when they narrow it.
 * A frame whose values match no row exactly is left for the user.
 */
object FrameAssigner {

    /** Frames with the same filter, exposure, gain, offset and readout mode share one key. */
    data class LightRowKey(
        val filter: String,
        val exposureSec: Int,
        val gain: Int?,
        val offset: Int?,
        val readoutModeName: String?,
    )

    /** [objectName] is null when the transformed object name is missing or blank. */
    data class Pool(val objectName: String?, val key: LightRowKey, val count: Int)

    /** Pools sort by target name then filter then exposure — group order, not file order. */
    fun buildPools(
        frames: List<FrameHeader>,
        transform: (String?) -> String?,
    ): List<Pool> {
        val pairs = frames.mapNotNull { m ->
            val exp = m.exposureSec ?: return@mapNotNull null
            // Math.round rounds half up, so a 299.6 s exposure keys as 300 and 299.4 as 299.
            // Frames with no exposure are dropped before this.
            val sec = Math.round(exp).toInt()
            val obj = transform(m.objectName)?.trim()?.takeIf { it.isNotEmpty() }
            obj to LightRowKey(
                filter = m.filter?.trim().orEmpty(),
                exposureSec = sec,
                gain = m.gain,
                offset = m.offset,
                readoutModeName = m.readoutModeName?.trim()?.takeIf { it.isNotEmpty() },
            )
        }
        /**
         * Frames sharing an object name and key collapse into one pool with their count. Sorting
         * ignores gain, offset and readout mode, and the stable sort keeps such ties in first-seen
         * order.
         */
        return pairs.groupingBy { it }.eachCount()
            .map { (key, count) -> Pool(key.first, key.second, count) }
            .sortedWith(
                compareBy({ it.objectName ?: "" }, { it.key.filter.lowercase() }, { it.key.exposureSec }),
            )
    }

    data class TargetRef(val handle: Any, val name: String, val rows: List<RowRef>)

    data class RowRef(
        val handle: Any,
        val filterName: String,
        val exposureSec: Int,
        val gain: Int,
        val offset: Int,
        val acceptedSeconds: Int,
    )

    /** One proposed change: the row's accepted seconds set to [newSeconds] (absolute). */
    data class RowProposal(
        val target: TargetRef,
        val row: RowRef,
        val lights: Int,
        val newSeconds: Int,
    ) {
        /**
         * The floor of 1 avoids division by zero when a row's exposure is 0. Integer division
         * truncates, so 950 s at 300 s gives 3 lights.
         */
        val currentLights: Int
            get() = row.acceptedSeconds / row.exposureSec.coerceAtLeast(1)
        val newLights: Int
            get() = newSeconds / row.exposureSec.coerceAtLeast(1)
        val hasChange: Boolean
            get() = newSeconds != row.acceptedSeconds
    }

    data class Assignment(
        val rows: List<RowProposal>,
        /** Why pools found no row, and what to change to make them visible. */
        val unmatched: List<String>,
    )

    private fun String.normalizeFilter(): String = trim().uppercase()

    private fun String.normalizeName(): String = trim().replace(Regex("\\s+"), " ").lowercase()

    /**
     * @param otherPools LIGHT pools of other sessions; rows they resolve to that these pools
     * don't count and that hold accepted seconds get a zero proposal.
     */
    fun assign(
        pools: List<Pool>,
        targets: List<TargetRef>,
        otherPools: List<Pool>,
    ): Assignment {
        val unmatched = mutableListOf<String>()
        /**
         * Insertion order follows the pools. Several pools can resolve to one row, for example
         * when they differ only in readout mode, which matching ignores, and their counts add up.
         */
        val totals = linkedMapOf<Pair<TargetRef, RowRef>, Int>()
        for (pool in pools) {
            val hit = resolveTarget(pool, targets, unmatched) ?: continue
            totals.merge(hit, pool.count, Int::plus)
        }
        /**
         * The proposal replaces the row's value rather than adding to it: 12 lights × 300 s gives
         * 3600.
         */
        val result = totals.map { (key, lights) ->
            RowProposal(
                target = key.first, row = key.second,
                lights = lights, newSeconds = lights * key.second.exposureSec,
            )
        }

        val elsewhere = linkedSetOf<Pair<TargetRef, RowRef>>()
        for (pool in otherPools) {
            // A null list keeps other sessions' misses out of this session's report.
            val hit = resolveTarget(pool, targets, null) ?: continue
            elsewhere += hit
        }
        /**
         * Rows these pools already count keep their total, and rows already at 0 need no change.
         */
        val cleared = elsewhere
            .filter { it !in totals.keys && it.second.acceptedSeconds > 0 }
            .map { (target, row) -> RowProposal(target, row, lights = 0, newSeconds = 0) }
        return Assignment(result + cleared, unmatched)
    }

    private fun resolveTarget(
        pool: Pool,
        targets: List<TargetRef>,
        unmatched: MutableList<String>?,
    ): Pair<TargetRef, RowRef>? {
        if (targets.isEmpty()) {
            unmatched?.add("${pool.count} × ${pool.key.filter} ${pool.key.exposureSec}s: no target")
            return null
        }
        // A lone target takes every pool, whatever its object name.
        val target = if (targets.size == 1) {
            targets.single()
        } else {
            // Whitespace runs collapse and case is ignored, so "M  31" matches "m 31". A null
            // object name never matches here.
            targets.firstOrNull { pool.objectName != null && it.name.normalizeName() == pool.objectName.normalizeName() }
                ?: run {
                    unmatched?.add(
                        "${pool.count} × ${pool.key.filter} ${pool.key.exposureSec}s (OBJECT '${pool.objectName ?: "?"}'): no panel of that name",
                    )
                    return null
                }
        }
        val byFilterExp = target.rows.filter {
            it.filterName.normalizeFilter() == pool.key.filter.normalizeFilter() && it.exposureSec == pool.key.exposureSec
        }
        var candidates = byFilterExp
        // Gain narrows the rows only while it leaves at least one, and offset works the same way.
        if (candidates.size > 1 && pool.key.gain != null) {
            val g = candidates.filter { it.gain == pool.key.gain }
            if (g.isNotEmpty()) candidates = g
        }
        if (candidates.size > 1 && pool.key.offset != null) {
            val o = candidates.filter { it.offset == pool.key.offset }
            if (o.isNotEmpty()) candidates = o
        }
        return when (candidates.size) {
            1 -> target to candidates.single()
            0 -> {
                unmatched?.add(
                    "${target.name}: ${pool.count} × ${pool.key.filter} ${pool.key.exposureSec}s match no row " +
                        "— add the row or they stay uncounted",
                )
                null
            }
            else -> {
                unmatched?.add(
                    "${target.name}: ${pool.count} × ${pool.key.filter} ${pool.key.exposureSec}s fit ${candidates.size} " +
                        "rows (same filter, exposure, gain, offset) — not guessed",
                )
                null
            }
        }
    }
}
