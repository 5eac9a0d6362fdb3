package com.taldarix.nightfront.ui

import com.taldarix.nightfront.processing.Association
import java.nio.file.Path

/** Counts of lights left out of calibration, summarized by cause. */
object ExclusionSummary {
    /** One exclusion reason and the sessions it affects (empty when shared). */
    data class Cause(val text: String, val sessions: List<Int>)

    data class Summary(val lights: Int, val causes: List<Cause>)

    /** Lights of [association] left out: none when it has no gaps or is
     *  skipped, else its frames outside the skip paths. */
    private fun countEligible(
        association: Association,
        isSkipped: (Association) -> Boolean,
        pathsFor: (Association) -> Set<Path>,
    ): Int {
        /**
         * Checked first, so pathsFor is never called for gap-free or skipped associations.
         */
        if (association.hasNoGaps || isSkipped(association)) return 0
        val skipPaths = pathsFor(association)
        return association.group.lights.count { it.path !in skipPaths }
    }

    /** Total lights left out across [associations]. */
    fun countEligibleLights(
        associations: List<Association>,
        isSkipped: (Association) -> Boolean,
        pathsFor: (Association) -> Set<Path>,
    ): Int = associations.sumOf { countEligible(it, isSkipped, pathsFor) }

    /** Group identical causes across sessions so each reason lists its sessions
     *  once rather than stating the same thing per session. Null when nothing
     *  is left out. */
    fun summarize(
        sessions: Map<Int?, List<Association>>,
        isSkipped: (Association) -> Boolean,
        pathsFor: (Association) -> Set<Path>,
    ): Summary? {
        var lights = 0
        // Insertion-ordered, so causes appear in the order first met while walking sessions in
        // sorted order.
        val causes = LinkedHashMap<String, MutableSet<Int>>()
        // Stable session-id order (nulls last) so the listing doesn't reshuffle.
        val ordered = sessions.entries.sortedBy { it.key ?: Int.MAX_VALUE }
        for ((sessionId, associations) in ordered) {
            for (association in associations) {
                val eligible = countEligible(association, isSkipped, pathsFor)
                if (eligible == 0) continue
                lights += eligible
                // Only the first gap names the cause; further gaps of the same association are not
                // listed.
                val text = association.gaps.first().brief
                // A sorted set drops repeats and orders ids, so sessions 3, 1, 3 list as 1, 3.
                val set = causes.getOrPut(text) { sortedSetOf() }
                // A null session adds its lights but no id; a cause met only there formats without
                // a session list.
                if (sessionId != null) set.add(sessionId)
            }
        }
        if (lights == 0) return null
        return Summary(lights, causes.map { Cause(it.key, it.value.toList()) })
    }

    /** The "N light(s) left out: …" line; the causes join with " · " and each
     *  reason names its session(s). */
    fun formatSummary(summary: Summary): String {
        val tail = summary.causes.joinToString(" · ") { cause ->
            when (cause.sessions.size) {
                0 -> cause.text
                1 -> "${cause.text} (Session ${cause.sessions.single()})"
                else -> "${cause.text} (Sessions ${cause.sessions.joinToString(", ")})"
            }
        }
        return "${summary.lights} light(s) left out: $tail"
    }

    /** The "N not calibratable" note, or null when no light is left out. */
    fun describeExclusion(
        associations: List<Association>,
        isSkipped: (Association) -> Boolean,
        pathsFor: (Association) -> Set<Path>,
    ): String? {
        val excluded = countEligibleLights(associations, isSkipped, pathsFor)
        // Zero yields null rather than "0 not calibratable".
        return excluded.takeIf { it > 0 }?.let { "$it not calibratable" }
    }
}
