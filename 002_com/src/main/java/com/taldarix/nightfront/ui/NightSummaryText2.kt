package com.taldarix.nightfront.ui

import com.taldarix.nightfront.ninalog.ActivityType
import com.taldarix.nightfront.ninalog.ConditionsSample
import com.taldarix.nightfront.ninalog.FailedSettleMark
import com.taldarix.nightfront.ninalog.GuideStarLost
import com.taldarix.nightfront.ninalog.LogSource
import com.taldarix.nightfront.ninalog.NightReportBuilder
import com.taldarix.nightfront.ninalog.NightTimeline
import com.taldarix.nightfront.ninalog.PlanStatus
import com.taldarix.nightfront.ninalog.PlannedWindow
import com.taldarix.nightfront.ninalog.ReadingsStretch
import java.time.Duration
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlin.math.roundToLong

/**
 * Presentation logic for the night-summary timeline: labels, tooltips, notes,
 * the merged blocks a row shows, the totals column, and the mapping between
 * times and fractions of the strip, all derived from a [NightTimeline].
 */
internal object NightSummaryText2 {

    private val TIME_FORMAT: DateTimeFormatter = DateTimeFormatter.ofPattern("HH:mm")

    /** What an activity's colour means in the bar. */
    fun activityLabel(activity: ActivityType): String = when (activity) {
        ActivityType.LIGHT -> "Light frames"
        ActivityType.INTERRUPTED_LIGHT -> "Interrupted light"
        ActivityType.CENTERING -> "Centering"
        ActivityType.SLEW -> "Slew"
        ActivityType.AUTOFOCUS -> "Autofocus"
        ActivityType.DITHER -> "Dither and settle"
        ActivityType.FLIP -> "Meridian flip"
        ActivityType.UNSAFE -> "Unsafe"
        ActivityType.WAITING -> "Waiting"
        ActivityType.OTHER -> "Other steps"
        ActivityType.UNATTRIBUTED -> "Nothing running"
    }

    /** What counts as the activity, for the share tooltip. */
    fun activityDescription(activity: ActivityType): String = when (activity) {
        ActivityType.LIGHT ->
            "Completed LIGHT frames, each from its start to its finish: exposure plus download"
        ActivityType.INTERRUPTED_LIGHT ->
            "LIGHT frames interrupted or failed: time spent, then discarded"
        ActivityType.CENTERING ->
            "Center and Rotate (or Center), with the slews and plate solves inside it"
        ActivityType.SLEW -> "A slew instruction of its own; a centring's own slew counts as centering"
        ActivityType.AUTOFOCUS ->
            "Run Autofocus, and the plugin's filter-offsets instruction, which runs autofocus back to back"
        ActivityType.DITHER -> "Dither, with the guider settling after it"
        ActivityType.FLIP -> "The meridian flip's own steps"
        ActivityType.UNSAFE ->
            "The Safety Monitor said Unsafe and no frame was completing; it never says why"
        ActivityType.WAITING ->
            "A wait instruction (for a time, a time span, or until safe) while the monitor said Safe or there was none"
        ActivityType.OTHER ->
            "Any other step: filter changes, guiding starts and stops, cooling, park, the plugin's steps"
        ActivityType.UNATTRIBUTED -> "No instruction was running"
    }

    /** Whole seconds below 59.5 s; the night report's duration format from there up. */
    fun formatDuration(seconds: Double): String = when {
        // The boundary is 59.5 because that value would round to "60 s". Below it values round to
        // whole seconds: 59.4 gives "59 s", and negative input gives "0 s".
        seconds < 59.5 -> "${seconds.roundToLong().coerceAtLeast(0)} s"
        else -> NightReportBuilder.formatDuration(seconds)
    }

    /** `21 %`, with `<1 %` for a share that is above zero but rounds to nothing. */
    private fun formatPercent(fraction: Double): String {
        val percent = fraction * 100.0
        // Rounding halves up, so 0.5 % shows "1 %" and an exact zero stays "0 %". Only (0, 0.5)
        // becomes "<1 %".
        return if (percent > 0.0 && percent < 0.5) "<1 %" else "${percent.roundToInt()} %"
    }

    /** `Darkness 21:26 → 04:50 · 7 h 24 m`, plus where the strip stops when the night is still going. */
    fun darknessLine(j: NightTimeline): String {
        val darkness = secondsBetween(j.dawn, j.dusk)
        val shown = if (j.endsBeforeDawn()) " · shown to ${TIME_FORMAT.format(j.end)}, the night is still going" else ""
        return "Darkness ${TIME_FORMAT.format(j.dusk)} → ${TIME_FORMAT.format(j.dawn)} · ${formatDuration(darkness)}$shown"
    }

    /** The night notes strip: every condition the reader must know before trusting the bars. */
    fun nightNotes(j: NightTimeline): List<String> {
        val notes = mutableListOf<String>()
        // The notes appear in this order: clock change, plan, guiding, unreadable files, then the
        // monitor.
        clockChangeNote(j)?.let(notes::add)
        planNote(j.planMissing)?.let(notes::add)
        trackingSummary(j)?.let(notes::add)
        unreadableFilesNote(j)?.let(notes::add)
        if (!j.monitorLogged) {
            notes.add(
                "No Safety Monitor state in the log, so no Unsafe time is shown.",
            )
        } else if (j.validReadings() == null && (j.totals[ActivityType.UNSAFE] ?: 0.0) > 0 &&
            j.conditionsUnreadableCount == 0
        ) {
            notes.add("No Observing Conditions readings saved for this night, so there is no readings row.")
        }
        return notes
    }

    private fun observingFileCount(count: Int): String =
        "$count Observing Conditions file${if (count == 1) "" else "s"}"

    /**
     * The notes on unreadable Observing Conditions files, or null when none was
     * unreadable: one for the files of this night, one for files that name no night.
     */
    fun unreadableFilesNote(j: NightTimeline): String? {
        val index = j.conditions
        // With no conditions index, this night counts no unreadable file of its own.
        val ownFile = index?.unreadableFiles ?: 0
        val namelessFiles = j.conditionsUnnamedUnreadable
        val ownNote = if (ownFile == 0) {
            null
        } else {
            // A null usableConditions means this night draws no readings row.
            if (j.usableConditions() == null) {
                "${observingFileCount(ownFile)} for this night could not be read, so it has no readings row."
            } else {
                "$ownFile of ${index!!.files + ownFile} Observing Conditions files for this night " +
                    "could not be read; its readings may be incomplete."
            }
        }
        val namelessNote = if (namelessFiles == 0) {
            null
        } else {
            "${observingFileCount(namelessFiles)} naming no night could not be read; this night's readings may be missing."
        }
        // Both notes join with a space. The result is null when neither applies.
        return listOfNotNull(ownNote, namelessNote).takeIf { it.isNotEmpty() }?.joinToString(" ")
    }

    /** The clock-change note, or null when the clocks did not change this night. */
    fun clockChangeNote(j: NightTimeline): String? {
        val change = j.clockChange ?: return null
        val (before, after) = change
        // A positive difference means the offset dropped during the night. From +02:00 to +01:00
        // it is 7200 − 3600 = 3600, so the evening's clock is 1 h ahead.
        val secondsBehind = before.totalSeconds - after.totalSeconds
        val direction = if (secondsBehind > 0) "ahead" else "behind"
        // Integer division drops any leftover seconds of the offset difference.
        val minutes = abs(secondsBehind) / 60
        // A whole number of hours prints as "1 h". Anything else, such as 30 minutes, goes through
        // formatDuration(1800.0).
        val span = if (minutes % 60 == 0) "${minutes / 60} h" else formatDuration(minutes * 60.0)
        return "Clocks changed this night (UTC${before.id} → UTC${after.id}); " +
            "times after the change are on the evening's clock, $span $direction."
    }

    /** The note for a missing or unreadable plan, or null. */
    fun planNote(status: PlanStatus?): String? {
        return when (status) {
            // A null status means no plan note is needed.
            null -> null
            PlanStatus.NO_PLAN -> "No plan kept for this night, so there are no plan bars."
            PlanStatus.UNREADABLE ->
                "This night's plans could not be read for their target times, so there are no plan bars."
        }
    }

    /**
     * One [Block] per stretch a row can show, in time order.
     *
     * Consecutive segments with the same activity, target and step merge into one
     * block. An [ActivityType.UNATTRIBUTED] segment under five seconds whose next
     * segment continues the previous block is absorbed, and the block runs on to
     * the end of that next segment.
     */
    fun buildBlocks(j: NightTimeline): List<Block> {
        val blocks = ArrayList<Block>()
        val segments = j.segments
        var i = 0
        while (i < segments.size) {
            val segment = segments[i]
            val last = blocks.lastOrNull()
            // Merging relies on j.segments being in time order. blockAt needs the blocks in the
            // same order.
            if (last != null && last.activity == segment.activity &&
                last.target == segment.target && last.step == segment.step
            ) {
                // Only the end moves, so the block keeps its first segment's start.
                blocks[blocks.size - 1] = last.copy(end = segment.end)
            } else if (last != null && segment.activity == ActivityType.UNATTRIBUTED && segment.duration < 5.0) {
                val nextSeg = segments.getOrNull(i + 1)
                if (nextSeg != null && nextSeg.activity == last.activity &&
                    nextSeg.target == last.target && nextSeg.step == last.step
                ) {
                    blocks[blocks.size - 1] = last.copy(end = nextSeg.end)
                    // Skips both the gap and the segment that continued the block, since both are
                    // now inside it.
                    i += 2
                    continue
                }
                blocks.add(Block(segment.activity, segment.start, segment.end, segment.target, segment.step))
            } else {
                blocks.add(Block(segment.activity, segment.start, segment.end, segment.target, segment.step))
            }
            i++
        }
        return blocks
    }

    private class StartTimeComparator : Comparator<ConditionsSample> {
        override fun compare(a: ConditionsSample, b: ConditionsSample): Int {
            // sortedWith is stable, so samples at the same time keep their order.
            return compareValues(a.at, b.at)
        }
    }

    /** The block under [time], or null between blocks or outside them; [blocks] must be in time order. */
    fun blockAt(blocks: List<Block>, time: LocalDateTime): Block? {
        var lo = 0
        var hi = blocks.size - 1
        while (lo <= hi) {
            // The unsigned shift gives the right midpoint even if lo + hi overflows Int.
            val mid = (lo + hi) ushr 1
            val block = blocks[mid]
            // Start is inclusive and end exclusive. Where one block ends at the next one's start,
            // that instant finds the later block.
            if (time.isBefore(block.start)) {
                hi = mid - 1
            } else if (!time.isBefore(block.end)) {
                lo = mid + 1
            } else {
                return block
            }
        }
        return null
    }

    /** The tooltip line for a block: `Light frames · M82 · 23:41–00:12 · 31 m 12 s`. */
    fun blockLine(block: Block): String {
        // OTHER is a catch-all, so the step name is added to tell such blocks apart.
        val head = if (block.activity == ActivityType.OTHER && block.step != null) {
            "${activityLabel(block.activity)}: ${block.step}"
        } else {
            activityLabel(block.activity)
        }
        // listOfNotNull drops a missing target, so no empty field appears between the dots.
        return listOfNotNull(
            head,
            block.target,
            "${TIME_FORMAT.format(block.start)}–${TIME_FORMAT.format(block.end)}",
            formatDuration(secondsBetween(block.end, block.start)),
        ).joinToString(" · ")
    }

    /** A run of one activity rendered as one row rectangle. */
    data class Block(val activity: ActivityType, val start: LocalDateTime, val end: LocalDateTime, val target: String?, val step: String?)

    /** One legend swatch with its time and its share of the darkness shown. */
    data class Total(val activity: ActivityType, val seconds: Double, val share: Double)

    /**
     * The percentages column in [ActivityType] order, or empty when the totals sum
     * to nothing. An activity is listed when it has a total, and its share is that
     * total over the sum of all totals.
     */
    fun totals(j: NightTimeline): List<Total> {
        /**
         * Each share is that activity's total over the sum of all totals. For 3600 s and 1800 s
         * the shares are 0.67 and 0.33.
         */
        val total = j.totals.values.sum()
        return if (total > 0) {
            // Entry order sets both the column order and the stacking that totalAt walks.
            ActivityType.entries.mapNotNull { activity ->
                j.totals[activity]?.let { Total(activity, it, it / total) }
            }
        } else {
            emptyList()
        }
    }

    /** One swatch's line in the column. */
    fun totalLine(total: Total): String =
        "${activityLabel(total.activity)} ${formatDuration(total.seconds)} · ${formatPercent(total.share)}"

    /**
     * The legend swatch's tooltip: its time and share, the exposure and download
     * split for light frames, and the [activityDescription].
     */
    fun totalTooltip(total: Total, j: NightTimeline): String {
        val text = StringBuilder()
        text.append("${activityLabel(total.activity)}: ${formatDuration(total.seconds)}, " +
            "${formatPercent(total.share)} of the darkness shown")
        if (total.activity == ActivityType.LIGHT) {
            // Only light frames carry the exposure and download split.
            text.append(" (${formatDuration(j.lightExposureSec)} exposure, " +
                "${formatDuration(j.lightDownloadSec)} download)")
        }
        text.append(". ${activityDescription(total.activity)}.")
        return text.toString()
    }

    /**
     * Which total the point at [fraction] of the stacked shares falls on, the last
     * one up to 1.0, or null past that.
     */
    fun totalAt(totals: List<Total>, fraction: Double): Total? {
        var edge = 0.0
        for (total in totals) {
            edge += total.share
            // The comparison is strict, so a point exactly on a boundary belongs to the next
            // total. Shares stack in the order of the list.
            if (fraction < edge) return total
        }
        // Summed shares can land just short of 1.0 through rounding, for example 0.3 + 0.3 + 0.4.
        // This fallback gives such a point, up to 1.0 itself, to the last total.
        return if (totals.isNotEmpty() && fraction <= 1.0) totals.last() else null
    }

    /** The plan segment's label: `Plan: M 82 · 12:52–13:34 · 42 m`. */
    fun planLine(window: PlannedWindow): String {
        val target = window.target ?: "a container naming no target"
        return "Plan: $target · ${TIME_FORMAT.format(window.start)}–${TIME_FORMAT.format(window.end)} · " +
            formatDuration(secondsBetween(window.end, window.start))
    }

    /** The plan bar's in-bar text: the target, or `?` for a container that names none. */
    fun planTarget(window: PlannedWindow): String = window.target ?: "?"

    /** The first window whose span contains [time], or null. */
    fun planAt(windows: List<PlannedWindow>, time: LocalDateTime): PlannedWindow? =
        windows.firstOrNull { !time.isBefore(it.start) && time.isBefore(it.end) }

    /** The tooltip line for one lost guide star, worded by the log it came from. */
    fun guideLossLine(loss: GuideStarLost): String {
        // A loss with no length is shown as a single instant.
        val time = if (loss.start == loss.end) {
            "at ${TIME_FORMAT.format(loss.start)}"
        } else {
            "${TIME_FORMAT.format(loss.start)}–${TIME_FORMAT.format(loss.end)}"
        }
        return when (loss.source) {
            LogSource.PHD2_LOG -> {
                val count =
                    "${loss.events} dropped frame${if (loss.events == 1) "" else "s"}"
                val reasons = if (loss.reasons.isEmpty()) "" else ", ${loss.reasons.joinToString(", ")}"
                val ending = if (loss.foundAgain) {
                    "PHD2 found it again at ${TIME_FORMAT.format(loss.end)}"
                } else {
                    "guiding stopped with the star still lost"
                }
                "Guide star lost $time (${formatDuration(secondsBetween(loss.end, loss.start))}): $count$reasons; $ending"
            }

            LogSource.NINA_LOG -> {
                val count =
                    "${loss.events} StarLost line${if (loss.events == 1) "" else "s"} in NINA's log"
                // NINA logs no recovery. With several lines the span's end is only the last line
                // seen, hence the wording.
                if (loss.events == 1) {
                    "Guide star lost $time ($count; it logs no recovery)"
                } else {
                    "Guide star lost $time ($count; the end is approximate, it logs no recovery)"
                }
            }
        }
    }

    /** `PHD2's guide log, 2 losses; hover one for its time`, naming the sources present and saying the empty case out loud. */
    fun guideLossSummary(losses: List<GuideStarLost>, phd2LogCovers: Boolean, phd2LogOutsideDarkness: Boolean): String {
        if (losses.isEmpty()) {
            // Coverage by PHD2's log is checked before whether its log lies outside darkness.
            return when {
                phd2LogCovers -> "PHD2's guide log shows no lost guide star this night"
                phd2LogOutsideDarkness ->
                    "PHD2's guide log does not cover this night's darkness, so it says nothing about a lost guide star"

                else -> "PHD2 reported no lost guide star this night"
            }
        }
        val sources = when {
            // Never sees an empty list, since that case returned above.
            losses.all { it.source == LogSource.PHD2_LOG } -> "PHD2's guide log"
            losses.none { it.source == LogSource.PHD2_LOG } -> "NINA's StarLost reports"
            else -> "PHD2's guide log and NINA's StarLost reports"
        }
        return "$sources, ${losses.size} loss${if (losses.size == 1) "" else "es"}; hover one for its time"
    }

    /** `Settle failed 02:14: PHD2 gave up after 60 s (PHD2's Settling failed line)`. */
    fun settleFailLine(mark: FailedSettleMark): String {
        val source = if (mark.source == LogSource.NINA_LOG) "NINA's DITHER END line" else "PHD2's Settling failed line"
        return "Settle failed ${TIME_FORMAT.format(mark.at)}: PHD2 gave up after ${formatDuration(mark.gaveUpAfterSec)} ($source)"
    }

    /** The failed settle nearest [time] within [tolerance], or null. */
    fun nearestSettleFail(marks: List<FailedSettleMark>, time: LocalDateTime, tolerance: Duration): FailedSettleMark? {
        // The tolerance is inclusive. On equal distance, minByOrNull keeps the earlier mark in the
        // list.
        return marks.filter { Duration.between(time, it.at).abs() <= tolerance }
            .minByOrNull { Duration.between(time, it.at).abs() }
    }

    /** The guiding row's label: `Star lost` when the night has guide-loss data, else `Settles`. */
    fun settleStatus(j: NightTimeline): String {
        // A non-null but empty list still gives "Star lost".
        return if (j.guideLost != null) "Star lost" else "Settles"
    }

    /** Whether the night has guide-loss data or any failed settle to draw. */
    fun hasStarLoss(j: NightTimeline): Boolean {
        return j.guideLost != null || j.failedSettles.isNotEmpty()
    }

    /** Whether the night has at least one readings stretch. */
    fun hasNoSettles(j: NightTimeline): Boolean {
        // Both null and empty readings give false.
        return !j.readings.isNullOrEmpty()
    }

    /**
     * The night notes strip's guiding line: the count and total time of lost
     * guide stars, and the count of failed settles, or null when there are neither.
     */
    fun trackingSummary(j: NightTimeline): String? {
        val losses = j.guideLost
        val lossPart = if (losses.isNullOrEmpty()) {
            null
        } else {
            "Star lost ${losses.size}× · ${formatDuration(j.totalGuideLossSec)} in all " +
                "(drawn over the strip, not in the totals)"
        }
        val failPart = if (j.failedSettles.isEmpty()) {
            null
        } else {
            "${j.failedSettles.size} settle${if (j.failedSettles.size == 1) "" else "s"} " +
                "PHD2 gave up on in darkness (◆)"
        }
        // null when there are neither losses nor failed settles.
        return listOfNotNull(lossPart, failPart).takeIf { it.isNotEmpty() }?.joinToString(" · ")
    }

    /**
     * The guide loss whose span, widened by [tolerance] on both sides, holds [time]
     * and lies nearest to it (zero distance inside the span), or null.
     */
    fun nearestGuideLoss(losses: List<GuideStarLost>, time: LocalDateTime, tolerance: Duration): GuideStarLost? {
        // Both widened ends are inclusive. A loss containing time scores zero, so it wins over one
        // that only lies near.
        return losses.filter { !time.isBefore(it.start.minus(tolerance)) && !time.isAfter(it.end.plus(tolerance)) }
            .minByOrNull {
                if (time.isBefore(it.start)) {
                    Duration.between(time, it.start).abs()
                } else if (time.isAfter(it.end)) {
                    Duration.between(it.end, time).abs()
                } else {
                    Duration.ZERO
                }
            }
    }

    /**
     * The readings stretch containing [time]; failing that, the nearest one whose
     * span widened by [tolerance] holds it; or null.
     */
    fun stretchAt(stretches: List<ReadingsStretch>, time: LocalDateTime, tolerance: Duration): ReadingsStretch? {
        // A stretch that contains time, with end exclusive, wins outright. The widened search runs
        // only when none does.
        return stretches.firstOrNull { !time.isBefore(it.start) && time.isBefore(it.end) }
            ?: stretches.filter { !time.isBefore(it.start.minus(tolerance)) && !time.isAfter(it.end.plus(tolerance)) }
                .minByOrNull {
                    // No abs is needed here. Every stretch reaching this point lies wholly before
                    // or after time, or has zero length, so each duration is zero or positive.
                    if (time.isBefore(it.start)) Duration.between(time, it.start) else Duration.between(it.end, time)
                }
    }

    /** All samples of the night's readings that carry a seeing value, without duplicates, in time order. */
    fun starLostReadings(j: NightTimeline): List<ConditionsSample> =
        j.readings?.flatMap { it.samples }?.filter { it.seeingFwhmArcsec != null }?.distinct()?.sortedWith(StartTimeComparator()).orEmpty()

    /** Whether [starLostReadings] has any sample. */
    fun hasStarLostReadings(j: NightTimeline): Boolean =
        starLostReadings(j).isNotEmpty()

    /** The sample nearest [time] within [tolerance], or null. */
    fun nearestReading(samples: List<ConditionsSample>, time: LocalDateTime, tolerance: Duration): ConditionsSample? {
        return samples.filter { Duration.between(time, it.at).abs() <= tolerance }
            .minByOrNull { Duration.between(time, it.at).abs() }
    }

    /** The legend note over the seeing strip: the FWHM range and the number of readings. */
    fun seeingSummary(samples: List<ConditionsSample>): String {
        val fwhms = samples.mapNotNull { it.seeingFwhmArcsec }
        if (fwhms.isEmpty()) return "No seeing reading this night"
        val low = formatArcsec(fwhms.min())
        val high = formatArcsec(fwhms.max())
        // The formatted strings are compared, so values differing only past one decimal show as a
        // single value. rangeText does the same.
        val range = if (low == high) "$low″" else "$low–$high″"
        return "Seeing FWHM $range across ${fwhms.size} reading${if (fwhms.size == 1) "" else "s"}; " +
            "higher marks are worse seeing; hover one for its value"
    }

    /**
     * One sample's seeing relative to the night's worst seeing among [samples],
     * clamped to 0..1; 0 when no sample has a positive seeing value.
     */
    fun seeingRelative(samples: List<ConditionsSample>, sample: ConditionsSample): Double {
        val high = samples.mapNotNull { it.seeingFwhmArcsec }.maxOrNull()
        // A sample with no seeing counts as 0. With a worst of 4.0, a sample of 2.0 gives 0.5.
        return if (high == null || high <= 0.0) 0.0 else ((sample.seeingFwhmArcsec ?: 0.0) / high).coerceIn(0.0, 1.0)
    }

    /**
     * The tooltip for a readings stretch: its span, whether it was unsafe, and the
     * range of each Observing Conditions value its samples carry, with the highest gust.
     */
    fun unsafeStretchLine(stretch: ReadingsStretch): String {
        val span = if (stretch.start == stretch.end) {
            TIME_FORMAT.format(stretch.start)
        } else {
            "${TIME_FORMAT.format(stretch.start)}–${TIME_FORMAT.format(stretch.end)} " +
                "(${formatDuration(secondsBetween(stretch.end, stretch.start))})"
        }
        val head = "${if (stretch.unsafe) "Unsafe $span" else span}"
        val samples = stretch.samples
        if (samples.isEmpty()) return "$head · no Observing Conditions reading in this stretch"
        val wind = rangeText("wind", samples, " km/h", 0) { it.windSpeedKmh }?.let { wind ->
            val gusts = samples.mapNotNull { it.windGustKmh }.maxOrNull()
            // The gust is appended only inside the wind text, so gusts alone, with no wind speed,
            // are not shown.
            if (gusts != null) "$wind, gusts to ${gusts.roundToInt()} km/h" else wind
        }
        return (listOf(head) + listOfNotNull(
            "${samples.size} reading${if (samples.size == 1) "" else "s"}",
            rangeText("cloud", samples, " %", 0) { it.cloudCoverPct },
            rangeText("rain", samples, " mm/h", 1) { it.rainRateMmHr },
            wind,
            rangeText("humidity", samples, " %", 0) { it.humidityPct },
            rangeText("sky", samples, " mag/arcsec²", 1) { it.skyQualityMpsas },
            rangeText("seeing", samples, "″", 1) { it.seeingFwhmArcsec },
        )).joinToString(" · ")
    }

    /** One reading's seeing as one hover line. */
    fun seeingLine(sample: ConditionsSample): String {
        val seeing = sample.seeingFwhmArcsec
        // A sample with no seeing value prints as 0.0.
        return "Seeing ${formatArcsec(seeing ?: 0.0)}″ at ${TIME_FORMAT.format(sample.at)} " +
            "(the Observing Conditions device's FWHM)"
    }

    /** A seeing value to one decimal place. */
    private fun formatArcsec(value: Double): String = String.format(Locale.US,"%.1f", value)

    /** [label] then the samples' [value] range rendered to [decimals], or null when no sample carries one. */
    private fun rangeText(
        label: String,
        samples: List<ConditionsSample>,
        unit: String,
        decimals: Int,
        value: (ConditionsSample) -> Double?,
    ): String? {
        val values = samples.mapNotNull(value)
        if (values.isEmpty()) return null
        val low = formatDecimals(decimals, values.min())
        val high = formatDecimals(decimals, values.max())
        return if (low == high) "$label $low$unit" else "$label $low–$high$unit"
    }

    /** A whole number for zero [decimals], else the value to that many places. */
    private fun formatDecimals(decimals: Int, value: Double): String {
        // Locale.US keeps "." as the decimal point whatever the default locale.
        return if (decimals == 0) "${value.roundToInt()}" else String.format(Locale.US,"%.${decimals}f", value)
    }

    /** Where [time] falls between dusk and the end shown, clamped to 0..1; 0 for an empty span. */
    fun darknessFraction(j: NightTimeline, time: LocalDateTime): Double {
        val span = secondsBetween(j.end, j.dusk)
        // Times before dusk give 0 and times after the end give 1.
        return if (span <= 0.0) 0.0 else (secondsBetween(time, j.dusk) / span).coerceIn(0.0, 1.0)
    }

    /** The time at [fraction] of the way from dusk to the end shown, to the nanosecond. */
    fun timeAtFraction(j: NightTimeline, fraction: Double): LocalDateTime {
        // The clamp keeps the result between dusk and the end, and toLong truncates toward dusk.
        val nanos = (secondsBetween(j.end, j.dusk) * fraction.coerceIn(0.0, 1.0) * 1_000_000_000.0).toLong()
        return j.dusk.plusNanos(nanos)
    }

    /**
     * The axis ticks: each whole hour after dusk and before the end shown, as its
     * [darknessFraction] and `HH:mm` label; every second hour when the span is over nine hours.
     */
    fun hourTicks(j: NightTimeline): List<Pair<Double, String>> {
        // A span over nine hours, such as 21:00 to 07:00, gets ticks at 22:00, 00:00, 02:00, 04:00
        // and 06:00.
        val step = if (secondsBetween(j.end, j.dusk) / 3600.0 > 9.0) 2 else 1
        // Truncates dusk to its hour and steps one hour on. Dusk at 21:26 gives a first candidate
        // of 22:00, and dusk exactly on 21:00 gets no tick at dusk itself.
        var time = j.dusk.withMinute(0).withSecond(0).withNano(0).plusHours(1)
        val ticks = ArrayList<Pair<Double, String>>()
        // Strict, so no tick is drawn at the end shown.
        while (time.isBefore(j.end)) {
            // With a step of 2 only even clock hours are kept, so the first tick can fall up to
            // two hours after dusk.
            if (time.hour % step == 0) {
                ticks.add(darknessFraction(j, time) to TIME_FORMAT.format(time))
            }
            time = time.plusHours(1)
        }
        return ticks
    }

    /** Seconds from [others] to [time], to the nanosecond. */
    private fun secondsBetween(time: LocalDateTime, others: LocalDateTime): Double {
        // The result is positive when time is later than others. darknessLine passes dawn first,
        // giving dawn minus dusk.
        return Duration.between(others, time).toNanos() / 1_000_000_000.0
    }

}
