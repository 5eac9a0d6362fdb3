package com.taldarix.nightfront.ui.sky

import com.taldarix.nightfront.discovery.DiscoveryRegion
import com.taldarix.nightfront.skymap.ObservingPlan
import com.taldarix.nightfront.skymap.PlanEntry
import com.taldarix.nightfront.skymap.SkyUtil
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * The text Discovery's surface shows: titles, captions, notes and summaries, all formatted in
 * Locale.US.
 */
internal object DiscoveryText {
    // Locale.US, not the JVM default, so month names and decimal separators stay fixed.
    private val dateFormat = DateTimeFormatter.ofPattern("d MMM yyyy", Locale.US)

    /** Title line: the app's name, then [subtitle]. */
    fun titleFor(subtitle: String): String = "Target Discovery — $subtitle"

    /** Note that the next search only considers objects within [scope]. */
    fun searchScopeNote(scope: DiscoveryRegion): String = String.format(
        Locale.US,
        "Only objects within %.1f° of %s (the Sky map's view when you pressed Rank in Discovery…) compete in the next Search.",
        scope.radiusDeg, SkyUtil.formatCoordinates(scope),
    )

    /** Note that a ranking only considered objects within [scope]. */
    fun rankedScopeNote(scope: DiscoveryRegion): String = String.format(
        Locale.US,
        "Ranked only objects within %.1f° of %s, the Sky map's view: objects elsewhere were not considered.",
        scope.radiusDeg, SkyUtil.formatCoordinates(scope),
    )

    /** Results caption; unless [scoresAtAnchor], it also names the plan the results were framed for. */
    fun resultsHeader(plan: ObservingPlan, scoresAtAnchor: Boolean): String {
        val base = "Discovery results · ${plan.description} · ${SkyUtil.describeMonths(plan.months)}"
        return if (scoresAtAnchor) base else "$base (shown when framing for ${plan.description})"
    }

    /** Summary of the results, noting when the search was limited to the Sky map's view. */
    fun resultsSummary(plan: ObservingPlan): String = buildString {
        append("${plan.entries.size} results ranked for ${plan.description}, ")
        append("${SkyUtil.describeMonths(plan.months)}, searched ${dateFormat.format(plan.date)}. ")
        append("Each is drawn at its best grid and numbered by rank; click one for its card. ")
        append("A snapshot: a new search shows here only when you press Show results again.")
        plan.site?.let { append(" The search was limited to the Sky map's view.") }
    }

    /** Rank label, such as "#3". */
    fun rankLabel(index: Int): String = "#$index"

    /** Caption of a ranked result: rank, score, hours and months. */
    fun objectCaption(p: PlanEntry, plan: ObservingPlan): String =
        String.format(Locale.US, "#%d in Discovery · score %.2f · %.0f h %s", p.index, p.entry.score, p.entry.expectedClearHours, SkyUtil.describeMonths(plan.months))

    /** Note on a ranked result's best grid: one frame or a columns × rows mosaic. */
    fun gridNote(p: PlanEntry, plan: ObservingPlan): String {
        val extent = p.entry.framing.extent
        return "Discovery's best grid: ${if (extent.cellCount <= 1) "1 frame" else "${extent.columns} × ${extent.rows} mosaic"} on ${plan.description} (a heuristic)"
    }

    /** Note that opening [name]'s Discovery searches nothing until Search is pressed. */
    fun chipsNote(name: String): String =
        "Opens $name's Discovery with these chips; nothing is searched until you press Search."
}
