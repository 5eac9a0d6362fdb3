/*
 * Turns parsed night logs into an autofocus cadence report. analyze collects each RunAutofocus
 * item from every NightLogAnalyzer and builds an AutofocusRun for it through createTriggerEvent.
 * That method decides the cause from findLastAutofocus, then the imaging window, then
 * isAfterCentring. The sorted runs are grouped by cause and by observing night, giving per-night
 * intervals and their median, pooled, shortest and longest values; buildRecommendations then turns
 * them into switch advice. Every night key in the imaging-start map must also be in the end map.
 */
package com.taldarix.nightfront.ninalog

import java.time.LocalDate
import java.time.LocalDateTime
import java.util.Locale
import kotlin.math.roundToInt

/**
 * analyze uses this to merge runs from several logs in time order; sortedWith is stable, so runs
 * with equal starts keep their input order.
 */
private class EventTimeComparator : Comparator<AutofocusRun> {
    /** Order by start time. */
    override fun compare(
        left: AutofocusRun,
        right: AutofocusRun,
    ): Int {
        return compareValues(left.start, right.start)
    }
}

/**
 * Works out the autofocus cadence across a set of night logs: runs classed by cause, per-night
 * intervals between runs, and recommendations for the autofocus switches.
 *
 * Recommendations are a decision table over observed vs configured trigger utilisation.
 */
object NightLogAnalyzer2 {
    // Instructions skipped when looking for the one that ran before an autofocus.
    private val nonTriggerInstructions: Set<String> = setOf(
        "SwitchFilter",
        "StartGuiding",
        "Send to Pushover",
        "WaitForTimeSpan",
        "Annotation",
    )

    /**
     * Captures everything after "TemplateName: " to the end of the detail text; createTriggerEvent
     * trims the captured group.
     */
    private val templateNameRegex: Regex = Regex("TemplateName: (.*)$")

    /** Classes a trigger by its name. */
    fun classifyTrigger(triggerName: String): AutofocusTrigger {
        val lower = triggerName.lowercase(Locale.ROOT)
        // The first matching branch wins. "AutofocusAfterTemperatureChangeTrigger" has "change"
        // but no "filter", so it falls through to TEMPERATURE; a name with "filter" and "change"
        // is FILTER_CHANGE even if it also says temperature.
        return when {
            "filterchange" in lower || ("filter" in lower && "change" in lower) -> AutofocusTrigger.FILTER_CHANGE
            "temperature" in lower -> AutofocusTrigger.TEMPERATURE
            "hfr" in lower -> AutofocusTrigger.HFR
            "aftertime" in lower || "timetrigger" in lower -> AutofocusTrigger.PERIODIC
            "exposures" in lower -> AutofocusTrigger.AFTER_EXPOSURES
            else -> AutofocusTrigger.OTHER_TRIGGER
        }
    }

    // For an even count the median averages the middle pair; if either of them is unbounded,
    // the median is unbounded.
    fun median(values: List<Double>): Double? {
        if (values.isEmpty()) return null
        val sorted = values.sorted()
        // Infinity sorts above every finite value: [2.0, 4.0, inf] gives 4.0, and [1.0, 3.0] gives
        // 2.0.
        val m = if (sorted.size % 2 == 1) sorted[sorted.size / 2]
        else {
            val lo = sorted[sorted.size / 2 - 1]
            val hi = sorted[sorted.size / 2]
            // For example, [2.0, inf] takes this branch, becomes unbounded and yields null.
            if (lo.isInfinite() || hi.isInfinite()) Double.POSITIVE_INFINITY else (lo + hi) / 2.0
        }
        // An unbounded median counts as no median.
        return if (m.isInfinite()) null else m
    }

    /**
     * Multiplies by four, rounds and divides: 2.27 gives 9.08, then 9, then 2.25. roundToInt
     * rounds ties up, so 2.125 becomes 2.25.
     */
    fun roundToQuarterHour(hours: Double) = (hours * 4).roundToInt() / 4.0

    /**
     * Returns four lines in fixed order: periodic, filter change, after slew, and a summary of
     * causes that cannot be modelled. A null recommendedHours recommends periodic autofocus off.
     */
    fun buildRecommendations(
        switches: AutofocusSwitches,
        runs: List<AutofocusRun>,
        nightCount: Int,
        recommendedHours: Double?,
    ): List<AutofocusSwitchLine> {
        // Runs of any outcome count as firings here, including failed ones that analyze leaves out
        // of the interval.
        val midNight = runs.filter { it.midNight }
        val lines = mutableListOf<AutofocusSwitchLine>()

        val fired = midNight.countTriggers(AutofocusTrigger.PERIODIC)
        val periodicVerdict =
            if (switches.periodicEnabled && fired == 0) Verdict.ON_NEVER_FIRED
            else if (!switches.periodicEnabled && fired > 0) Verdict.OFF_BUT_FIRED
            else Verdict.CONSISTENT
        // The recommendation depends only on whether a median interval exists, not on the verdict,
        // so periodic autofocus can be recommended on even when it never fired.
        val periodicOn = recommendedHours != null
        val firedWord = when (periodicVerdict) {
            Verdict.ON_NEVER_FIRED -> "no time-based autofocus fired in these logs"
            Verdict.OFF_BUT_FIRED -> "a time-based autofocus fired $fired times mid-night"
            else -> "a time-based autofocus fired $fired times mid-night"
        }
        val periodicClause = if (recommendedHours != null) {
            "on, every ${formatHours(recommendedHours)} (the median night's interval " +
                    "between autofocus runs the scheduler cannot predict)"
        } else "off (the median night had no such run)"
        // For example, on at 2.0 h with 3 periodic firings and a recommendation of 2.25 gives
        // "Periodic autofocus is on, every 2.0 h in this config; a time-based autofocus fired 3
        // times mid-night. Recommended: on, every 2.25 h (…)."
        val periodicText = "Periodic autofocus is " +
                (if (switches.periodicEnabled) "on, every ${formatHours(switches.intervalHours)}"
                else "off") + " in this config; $firedWord. Recommended: $periodicClause."
        lines += AutofocusSwitchLine(
            switch = SwitchKind.PERIODIC,
            currentEnabled = switches.periodicEnabled,
            currentIntervalHours = switches.intervalHours,
            firedMidNight = fired,
            nights = nightCount,
            verdict = periodicVerdict,
            recommendedEnabled = periodicOn,
            recommendedIntervalHours = recommendedHours,
            text = periodicText,
        )

        // A local helper that reads midNight, nightCount and lines from the enclosing call, so
        // each call appends one line in call order.
        fun addTriggerRecommendation(
            kind: SwitchKind,
            trigger: AutofocusTrigger,
            configured: Boolean,
            label: String,
        ) {
            val f = midNight.countTriggers(trigger)
            // recommendedEnabled follows the verdict: false for ON_NEVER_FIRED, true for
            // OFF_BUT_FIRED and null, meaning no change, for CONSISTENT.
            val v = when {
                configured && f == 0 -> Verdict.ON_NEVER_FIRED
                !configured && f > 0 -> Verdict.OFF_BUT_FIRED
                else -> Verdict.CONSISTENT
            }
            val text = when (v) {
                Verdict.ON_NEVER_FIRED ->
                    "$label is on in this config but never fired mid-night in these logs. Recommended: off."
                Verdict.OFF_BUT_FIRED ->
                    "$label is off in this config but fired $f times mid-night over $nightCount " +
                            "nights. Recommended: on."
                else -> if (configured)
                    "$label is on and fired $f times mid-night over $nightCount nights. " +
                            "Consistent; keep."
                else "$label is off and never fired. Consistent; keep."
            }
            lines += AutofocusSwitchLine(
                switch = kind,
                currentEnabled = configured,
                currentIntervalHours = null,
                firedMidNight = f,
                nights = nightCount,
                verdict = v,
                recommendedEnabled = if (v == Verdict.ON_NEVER_FIRED) false
                else if (v == Verdict.OFF_BUT_FIRED) true else null,
                recommendedIntervalHours = null,
                text = text,
            )
        }

        addTriggerRecommendation(
            SwitchKind.FILTER_CHANGE, AutofocusTrigger.FILTER_CHANGE,
            switches.onFilterChange, "Autofocus on filter change",
        )
        // The after-slew switch is judged by AFTER_CENTRING runs, the class that isAfterCentring
        // assigns.
        addTriggerRecommendation(
            SwitchKind.AFTER_SLEW, AutofocusTrigger.AFTER_CENTRING, switches.afterSlew,
            "Autofocus after a slew",
        )

        // Runs for causes the scheduler cannot model (temperature, HFR, other triggers, instructions).
        val notModelled = listOf(
            AutofocusTrigger.TEMPERATURE, AutofocusTrigger.HFR,
            AutofocusTrigger.OTHER_TRIGGER, AutofocusTrigger.INSTRUCTION,
        ).map { it to midNight.countTriggers(it) }
        // Causes with no mid-night runs are dropped. If none remain, the fixed sentence below is
        // used.
        val observed = notModelled.filter { it.second > 0 }
        // Otherwise each remaining cause is written as its label and count, comma separated,
        // between the fixed prefix and the closing clause.
        val notModelledText = if (observed.isEmpty()) "No autofocus ran for a cause the scheduler cannot model."
        else observed
            .joinToString(", ", "Runs the scheduler cannot model: ", " — the periodic interval stands for them.") { "${it.first.label} ${it.second}" }
        // This line carries no switch state or recommendation. firedMidNight sums only the listed
        // causes.
        lines += AutofocusSwitchLine(
            switch = SwitchKind.CONDITIONS,
            currentEnabled = null,
            currentIntervalHours = null,
            firedMidNight = observed.sumOf { it.second },
            nights = nightCount,
            verdict = Verdict.NOT_MODELLABLE,
            recommendedEnabled = null,
            recommendedIntervalHours = null,
            text = notModelledText,
        )
        return lines
    }

    /** `2.0 h` for whole hours, `2.27 h` otherwise. */
    private fun formatHours(hours: Double) =
        if (hours == hours.toLong().toDouble()) "${hours.toLong()}.0 h" else "$hours h"

    /**
     * Unlike byCause in analyze, causes with no runs are left out. Durations are summed in seconds
     * and converted to minutes, so 90 s plus 150 s gives 4.0.
     */
    private fun summarizeByTrigger(runs: List<AutofocusRun>): List<AutofocusCauseCount> =
        AutofocusTrigger.entries.mapNotNull { trigger ->
            val subset = runs.filter { it.cause == trigger }
            if (subset.isEmpty()) null
            else AutofocusCauseCount(trigger, subset.size, subset.sumOf { it.durationSec } / 60.0)
        }

    private fun List<AutofocusRun>.countTriggers(trigger: AutofocusTrigger) =
        count { it.cause == trigger }

    private fun createTriggerEvent(
        analyzer: NightLogAnalyzer,
        autofocusSpan: NinaSpan,
        imagingStarts: Map<LocalDate, LocalDateTime>,
    ): AutofocusRun {
        // Observing night the run belongs to
        val night = NightDate.observingNight(autofocusSpan.start)
        // Null when the night has no imaging start, which makes the run neither mid-night nor an
        // imaging night.
        val firstLightTime = imagingStarts[night]
        // A run counts as mid-night from that night's first imaging start onward. The end of
        // imaging is not checked.
        val midNight = firstLightTime != null && !autofocusSpan.start.isBefore(firstLightTime)
        val autofocusTemplateTag =
            analyzer.getParentChain(autofocusSpan).firstOrNull { it.nodeClass == "TemplateByReference" }
        // Null when no ancestor has nodeClass TemplateByReference or its detail does not match.
        val template =
            autofocusTemplateTag?.let { templateNameRegex.find(it.detail)?.groupValues?.get(1)?.trim() }
        val lastAutofocus = findLastAutofocus(analyzer, autofocusSpan)
        // A trigger found just before the run decides the cause, even outside imaging. Otherwise a
        // run outside imaging is STARTUP, one following centring is AFTER_CENTRING, and the rest
        // are INSTRUCTION.
        val cause = when {
            lastAutofocus != null -> classifyTrigger(lastAutofocus.trigger);
            !midNight -> AutofocusTrigger.STARTUP; // ran outside a night's imaging
            isAfterCentring(analyzer, autofocusSpan) -> AutofocusTrigger.AFTER_CENTRING
            else -> AutofocusTrigger.INSTRUCTION
        }
        return AutofocusRun(
            start = autofocusSpan.start,
            night = night,
            durationSec = autofocusSpan.durationSeconds,
            outcome = autofocusSpan.outcome,
            cause = cause,
            triggerName = lastAutofocus?.trigger,
            templateName = template,
            midNight = midNight,
            imagingNight = firstLightTime != null,
            filter = analyzer.getEventLabel(autofocusSpan),
        )
    }

    /** The trigger that started just before this run, if any. */
    private fun findLastAutofocus(
        analyzer: NightLogAnalyzer,
        autofocusSpan: NinaSpan,
    ): NinaTriggerEvent? {
        // Use the enclosing container when there is one; the trigger must have started
        // at most two seconds before it
        val targetInstruction =
            autofocusSpan.parentSeq?.let { analyzer.eventsById[it] }
                ?.takeIf { it.kind == SpanKind.CONTAINER } ?: autofocusSpan
        // Takes the last STARTED trigger in list order whose sequence number is below the
        // target's.
        val builtIn =
            analyzer.source.triggers.lastOrNull {
                it.kind == TriggerEventKind.STARTED && it.seq < targetInstruction.seq
            } ?: return null
        // A gap of 1.5 seconds between the trigger time and the target's start passes; a gap of 3
        // seconds gives null.
        if (secondsBetween(builtIn.at, targetInstruction.start) > 2.0) return null
        // Also null when hasNextEventBefore reports true for the two sequence numbers.
        if (analyzer.hasNextEventBefore(builtIn.seq, targetInstruction.seq)) return null
        return builtIn
    }

    private fun isAfterCentring(
        analyzer: NightLogAnalyzer,
        autofocusSpan: NinaSpan,
    ): Boolean {
        // Takes the latest earlier item with a lower sequence number, skipping
        // nonTriggerInstructions. For example, CenterAndRotate then SwitchFilter then this run
        // gives true, but an intervening RunAutofocus gives false.
        val precedingInstruction = analyzer.unlinkedItems.lastOrNull {
            it.start.isBefore(autofocusSpan.start) && it.seq < autofocusSpan.seq && it.nodeClass !in nonTriggerInstructions
        } ?: return false;
        return precedingInstruction.nodeClass == "CenterAndRotate"
    }

    /** Analyze cadence across the set */
    fun analyze(
        analyzers: List<NightLogAnalyzer>,
        imagingStarts: Map<LocalDate, LocalDateTime>,
        imagingEnds: Map<LocalDate, LocalDateTime>,
        lightSecondsByNight: Map<LocalDate, Double>,
        switches: AutofocusSwitches?,
    ): AutofocusCadence {
        val runs = analyzers.flatMap { analyzer ->
            val af = analyzer.unlinkedItems.filter { it.nodeClass == "RunAutofocus" };
            af.map { createTriggerEvent(analyzer, it, imagingStarts) }
        }.sortedWith(EventTimeComparator())

        // Lists every cause, including those with zero runs, over all runs regardless of night,
        // outcome or mid-night status.
        val overall = AutofocusTrigger.entries.map { trigger ->
            val subset = runs.filter { it.cause == trigger }
            AutofocusCauseCount(trigger, subset.size, subset.sumOf { it.durationSec } / 60.0)
        }

        // Nights come from the imaging-start keys in date order. getValue throws if the end map
        // lacks a night.
        val perNight = imagingStarts.keys.sorted().map { night ->
            val spanHours =
                secondsBetween(imagingStarts.getValue(night), imagingEnds.getValue(night)) / 3600.0
            // Only mid-night runs count toward the night's rollup
            val midNight = runs.filter { it.night == night && it.midNight }
            // Only finished mid-night runs feed the interval; failed ones are summarised
            // separately.
            val finished = midNight.filter { it.outcome == SpanOutcome.FINISHED }
            val triggeredAutofocus = finished.count { !it.cause.excludedFromInterval }
            // For example, an 8-hour span with 3 counted runs gives about 2.67 hours; with no
            // counted runs the interval is null.
            AutofocusNight(
                night = night,
                imagingSpanHours = spanHours,
                lightHours = (lightSecondsByNight[night] ?: 0.0) / 3600.0,
                midNightByCause = summarizeByTrigger(finished),
                failedMidNightByCause = summarizeByTrigger(midNight.filter { it.outcome == SpanOutcome.FAILED }),
                intervalRuns = triggeredAutofocus,
                intervalHours = if (triggeredAutofocus == 0) null else spanHours / triggeredAutofocus,
            )
        }

        // Nights without an interval enter as infinity and push the median up: [2.0, 4.0, none]
        // gives 4.0, while [2.0, none] gives null.
        val medianIntervalHours = median(perNight.map { it.intervalHours ?: Double.POSITIVE_INFINITY })
        val totalIntervalRuns = perNight.sumOf { it.intervalRuns }
        // Spans of 8 and 6 hours with 3 and 2 runs give 14 / 5 = 2.8 hours.
        val pooledIntervalHours =
            if (totalIntervalRuns == 0) null else perNight.sumOf { it.imagingSpanHours } / totalIntervalRuns
        val shortestIntervalHours =
            perNight.mapNotNull { it.intervalHours }.filter { it.isFinite() }.minOrNull()
        // Null as soon as any night lacks an interval, since that night's gap is unbounded;
        // otherwise the largest finite interval.
        val longestIntervalHours =
            perNight.map { it.intervalHours ?: Double.POSITIVE_INFINITY }.any { it.isInfinite() }.let { anyUnbounded ->
                if (anyUnbounded) null
                else perNight.mapNotNull { it.intervalHours }.filter { it.isFinite() }.maxOrNull()
            }

        return AutofocusCadence(
            runs = runs,
            byCause = overall,
            nights = perNight,
            medianNightIntervalHours = medianIntervalHours,
            recommendedIntervalHours = medianIntervalHours?.let { roundToQuarterHour(it) },
            pooledIntervalHours = pooledIntervalHours,
            shortestIntervalHours = shortestIntervalHours,
            longestIntervalHours = longestIntervalHours,
            switches = switches?.let {
                // Gets every sorted run and the count of nights with an imaging start. The rounded
                // median matches recommendedIntervalHours; without switch settings the list is
                // empty.
                buildRecommendations(
                    switches,
                    runs,
                    perNight.size,
                    recommendedHours = medianIntervalHours?.let { roundToQuarterHour(it) })
            }
                ?: emptyList(),
        )
    }
}
