package com.taldarix.nightfront.ui

import com.taldarix.nightfront.planning.ObservationPlan
import com.taldarix.nightfront.planning.ObservingProgram
import com.taldarix.nightfront.planning.PlanRequest
import com.taldarix.nightfront.planning.SkipReason
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

/** The recommender's texts: its result lines, the gap explanation, the ranked rows' cells and the footnotes. */
object CriteriaFactory {
    /** A run of the gap explanation: plain text, or a recommended target's name that links to its row. */
    sealed class Segment(val text: String) {
        class Plain(text: String) : Segment(text)
        class Link(text: String, val candidate: ObservationPlan) : Segment(text)
    }

    /** A footnote: its bold [label] and the [text] after it. */
    class Footnote(val label: String, val text: String)

    private val days = DateTimeFormatter.ofPattern("MMM d", Locale.ENGLISH)

    private fun duration(seconds: Double): String = NightSummaryText2.formatDuration(seconds)

    /** The recommended groups, in the order they were picked. */
    private fun suggested(plan: ObservingProgram): List<ObservationPlan> = plan.windows.filter { it.index >= 0 }

    fun resultSummary(plan: ObservingProgram, nights: Int): String =
        "Next $nights nights: ${duration(plan.openSeconds)} open after the suggestions, ${suggested(plan).size} suggested."

    fun outcomeLabel(nights: Int): String = "Analyze to see the open time of the next $nights nights and the Planned targets that fill it."

    /** The suggested rows in their pick order; with [showAll] the other Planned targets after them, most gain first. */
    fun entriesFor(plan: ObservingProgram, showAll: Boolean): List<PlanRequest> =
        plan.visibilities.filter { showAll || it.isAllowPartial }
            .sortedWith(compareBy<PlanRequest> { if (it.limit >= 0) it.limit else Int.MAX_VALUE }.thenByDescending { it.targets.totalSec })

    fun coverageNote(plan: ObservingProgram): String? =
        if (plan.nights.isEmpty()) "No night ahead gets dark enough to image: there is nothing to fill." else null

    fun gapLines(plan: ObservingProgram, nights: Int): List<String> = listOf(
        "Open time left in the next $nights nights: ${duration(plan.openSeconds)}.",
        "Gaps no Active target can image: ${duration(plan.gapSeconds)}; idle after the Active targets finish: " +
            "${duration(plan.openSeconds - plan.gapSeconds)}.",
    )

    fun headline(plan: ObservingProgram, nights: Int): String =
        "The suggested targets take ${duration(suggested(plan).sumOf { it.site.totalSec })} of the next $nights nights' open time."

    fun timelineNote(plan: ObservingProgram): String =
        "One row a night (${plan.nights.size}), dusk to dawn in local time. Click a suggested target's time to pick it."

    /** "Fill the gaps with A, B and C." with each name linked to its row; a plain line when nothing fills them. */
    fun gapSegments(plan: ObservingProgram, nights: Int): List<Segment> {
        val picks = suggested(plan)
        if (picks.isEmpty()) return listOf(Segment.Plain("No Planned target can fill the gaps of the next $nights nights."))
        return buildList {
            add(Segment.Plain("Fill the gaps with "))
            picks.forEachIndexed { i, pick ->
                if (i > 0) add(Segment.Plain(if (i == picks.lastIndex) " and " else ", "))
                add(Segment.Link(pick.title, pick))
            }
            add(Segment.Plain("."))
        }
    }

    /** Why each left-out group can't be recommended. */
    fun bulletNotes(plan: ObservingProgram): List<String> = plan.moonPhases.map {
        it.name + when (it.reason) {
            SkipReason.NO_CANDIDATES -> " has no filter with work left."
            SkipReason.NOTHING_UP -> " is never up in the open time."
            SkipReason.MOON_BLOCKED -> " is blocked by the Moon on every filter with work left."
            SkipReason.TOO_SHORT_TO_START -> " finds no gap long enough to start."
            SkipReason.TOO_LITTLE_TIME -> " finds too little time."
        }
    }

    fun logFootnote(lastNight: LocalDate?): String =
        lastNight?.let { "The NINA logs read run to the night of $it; the utilization is the Seasonal page's." }
            ?: "No NINA logs are read: the utilization is the Seasonal page's."

    fun showAllLabel(plan: ObservingProgram, showAll: Boolean): String? {
        val others = plan.visibilities.count { !it.isAllowPartial }
        return when {
            others == 0 -> null
            showAll -> "Show the suggested only"
            else -> ComparisonMessages.showAllLabel(plan.visibilities.size)
        }
    }

    fun footnotes(plan: ObservingProgram, nights: Int): List<Footnote> = listOf(
        Footnote("Imaging time", "is the open time of the next $nights nights the target would take."),
        Footnote("When", "is the first and the last of the nights it takes."),
        Footnote("Best airmass", "is the lowest it reaches, at its highest over the site; the lowest altitude allowed is airmass ${"%.2f".format(plan.airmassLimit)}."),
    )

    /** True when the suggestions together leave less than a minute open. */
    fun leavesNothingOpen(plan: ObservingProgram): Boolean = plan.openSeconds < 60.0

    fun listFootnote(plan: ObservingProgram): String? =
        if (leavesNothingOpen(plan)) "* The suggested targets together leave no open time." else null

    fun badges(entry: PlanRequest): List<String> = buildList {
        if (entry.isAllowPartial) add("suggested")
        if (entry.options != null) add("tied")
        if (entry.session.hasName) add("mosaic")
    }

    fun tiedTooltip(priorityOrderStated: Boolean): String =
        "It fills as much of the gaps as the next target; " +
            if (priorityOrderStated) "the priority order put it first." else "its larger integration or its name put it first."

    fun imagingTime(entry: PlanRequest, setLeavesNothingOpen: Boolean): String =
        duration(entry.targets.totalSec) + if (setLeavesNothingOpen && entry.isAllowPartial) " *" else ""

    /** The nights it would take: "Jan 15–Feb 13", one date for one night. */
    fun whenText(entry: PlanRequest): String {
        val dates = entry.session.dates
        if (dates.isEmpty()) return "\u2014"
        return if (dates.size == 1) days.format(dates.first()) else "${days.format(dates.first())}\u2013${days.format(dates.last())}"
    }

    fun airmassText(entry: PlanRequest): String = entry.session.bestAirmass?.let { "%.2f".format(it) } ?: "\u2014"
}
