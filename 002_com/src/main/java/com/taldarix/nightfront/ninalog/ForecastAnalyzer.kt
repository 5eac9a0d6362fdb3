/*
 * Compares stored weather forecasts for one night with what was measured and what was captured,
 * then rolls the results up per forecast source. Each stored forecast becomes a segment of spans
 * that are timed from its slots. buildWindows cuts the anchor interval at every span edge and
 * forecast start, picks one forecast per piece, and merges neighbouring pieces that come from the
 * same span. summarizeNight and summarizeStoredNight turn those windows into blocks or a weighted
 * mean. The aggregate and scoring functions then work only on the resulting blocks.
 */
package com.taldarix.nightfront.ninalog

import com.taldarix.nightfront.forecast.ForecastHistory
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime

object ForecastAnalyzer {

    /**
     * One merged piece of the night, as half-open epoch seconds [start, end), with the forecast
     * chosen for it and that span's cloud and seeing values.
     */
    class Window2(val start: Long, val end: Long, val forecast: ForecastHistory.StoredForecast,
                  val cloudPct: Int?, val seeing: Int?)

    /**
     * Builds the key that sources are grouped by, e.g. "7timer" with tag "old" gives "7timer
     * (old)"; with no tag it is just the source.
     */
    fun labelWithSource(source: String, staleCacheTag: String?): String =
        if (staleCacheTag != null) "$source ($staleCacheTag)" else source

    /**
     * Prefers the fetch time and falls back to the record time; null when neither is set.
     */
    fun resolveInstant(forecast: ForecastHistory.StoredForecast): Instant? = forecast.fetchedAtUtc ?: forecast.recordedAtUtc

    /**
     * Default slot width, used only when a forecast's slots give no positive gap to measure.
     */
    fun cacheSeconds(source: String, staleCacheTag: String?): Long {
        // A stale-cache entry counts as 7timer-shaped only if its tag mentions 7timer, so it gets
        // the three-hour width (10800) instead of one hour (3600).
        val sevenTimerShaped = source == "7timer" ||
            (source == "stale-cache" && staleCacheTag?.contains("7timer") == true)
        return if (sevenTimerShaped) 10800L
               else 3600L
    }

    /**
     * Span is one slot's time range; Segment is one forecast's spans plus its list position and
     * start time, which later break ties between forecasts.
     */
    private data class Span(val start: Long, val end: Long, val cloudPct: Int?, val seeing: Int?)
    private class Segment(val forecast: ForecastHistory.StoredForecast, val index: Int,
                          val startEpoch: Long, val spans: List<Span>)

    private fun buildSegment(f: ForecastHistory.StoredForecast, index: Int, night: LocalDate,
                             anchorStartSec: Long, anchorEndSec: Long): Segment {
        /**
         * Slots are merged from every entry for this night, sorted, and reduced to one per
         * timestamp so that the gap calculation below never sees a zero step.
         */
        val slots = f.nights.filter { it.night == night }.flatMap { it.slots }
            .sortedBy { it.epochSec }.distinctBy { it.epochSec }
        /**
         * A forecast with no time on record uses Long.MIN_VALUE, so it always counts as already
         * started and loses to any forecast that started later.
         */
        val startEpoch = resolveInstant(f)?.epochSecond ?: Long.MIN_VALUE
        /**
         * A forecast without a cloud column covers the whole anchor with one span that has no
         * values, so its windows still exist but carry no data.
         */
        if ("cloud" !in f.columns) {
            return Segment(f, index, startEpoch, listOf(Span(anchorStartSec, anchorEndSec, null, null)))
        }
        /**
         * The smallest positive gap becomes every span's width. For slots at 0, 3600 and 10800 the
         * width is 3600, so the stretch 7200–10800 is left uncovered. A single slot has no gap and
         * takes cacheSeconds; with no slots, no spans are made.
         */
        val gaps = slots.zipWithNext { a, b -> b.epochSec - a.epochSec }.filter { it > 0 }
        val width = gaps.minOrNull() ?: cacheSeconds(f.source, f.staleCacheTag)
        return Segment(f, index, startEpoch,
            slots.map { Span(it.epochSec, it.epochSec + width, it.cloudPct, it.seeing) })
    }

    /**
     * Returns the forecasts for the night that match siteName, plus how many were dropped. A null
     * siteName keeps them all and reports 0.
     */
    fun splitByName(record: ForecastHistory.HistoryLoad, night: LocalDate, siteName: String?):
        Pair<List<ForecastHistory.StoredForecast>, Int> {
        val forNight = record.recordsForNight(night)
        if (siteName == null) return forNight to 0
        val kept = forNight.filter { it.siteKey == siteName }
        return kept to forNight.size - kept.size
    }

    fun buildWindows(forecasts: List<ForecastHistory.StoredForecast>, night: LocalDate,
                     anchorStartSec: Long, anchorEndSec: Long): List<Window2> {
        // An empty or reversed anchor yields no windows.
        if (anchorEndSec <= anchorStartSec) return emptyList()
        val segments = forecasts.mapIndexed { i, f -> buildSegment(f, i, night, anchorStartSec, anchorEndSec) }
        // Cut points are the anchor ends plus any forecast start or span edge that lies strictly
        // inside. For anchor 0–10000, a forecast starting at 4000 with spans 0–3600 and 3600–7200
        // gives cuts 0, 3600, 4000, 7200 and 10000.
        val cuts = sortedSetOf(anchorStartSec, anchorEndSec)
        for (segment in segments) {
            if (segment.startEpoch in (anchorStartSec + 1) until anchorEndSec) cuts.add(segment.startEpoch)
            for (span in segment.spans) {
                if (span.start in (anchorStartSec + 1) until anchorEndSec) cuts.add(span.start)
                if (span.end in (anchorStartSec + 1) until anchorEndSec) cuts.add(span.end)
            }
        }
        val sortedCuts = cuts.toList()

        var foldDirect = compareBy<Pair<Segment, Span>> { it.first.startEpoch }.thenBy { it.first.index }
        var pickFallback = compareBy<Pair<Segment, Span>> { it.first.startEpoch }.thenBy { it.first.index }

        val result = mutableListOf<Window2>()
        var previousKey: Pair<Int, Long>? = null
        for (i in 0 until sortedCuts.size - 1) {
            val start = sortedCuts[i]
            val end = sortedCuts[i + 1]
            // For each piece, each segment offers the first span that contains the piece's start,
            // if it has one.
            val covering = segments.mapNotNull { segment ->
                val span = segment.spans.firstOrNull { it.start <= start && start < it.end }
                span?.let { segment to it } }
            // A piece that no forecast covers leaves a gap, and clearing previousKey stops the
            // windows on either side from merging.
            if (covering.isEmpty()) {
                previousKey = null
                continue
            }
            // Among forecasts already started at the piece's start, the latest-started wins, with
            // ties going to the later list position. If none has started, the earliest-starting
            // one is used.
            val chosen = covering.filter { it.first.startEpoch <= start }.let { atStart ->
                if (atStart.isNotEmpty()) atStart.maxWith(foldDirect) else covering.minWith(pickFallback)
            }
            // Pieces merge only when both the forecast position and the span start match the
            // previous piece, so a new span from the same forecast still opens a new window.
            val identity = chosen.first.index to chosen.second.start
            val last = result.lastOrNull()
            if (identity == previousKey && last != null && last.end == start) {
                result[result.size - 1] = Window2(last.start, end, last.forecast, last.cloudPct, last.seeing)
            } else {
                result.add(Window2(start, end, chosen.first.forecast, chosen.second.cloudPct, chosen.second.seeing))
            }
            previousKey = identity
        }
        return result
    }

    /**
     * Overlap of two half-open ranges, never negative: 100–200 against 150–400 gives 50, and
     * disjoint ranges give 0.
     */
    private fun overlapSeconds(startA: Long, endA: Long, startB: Long, endB: Long): Long =
        (minOf(endA, endB) - maxOf(startA, startB)).coerceAtLeast(0L)

    fun summarizeNight(night: LocalDate, record: ForecastHistory.HistoryLoad, siteName: String?,
                       anchorStartSec: Long, anchorEndSec: Long,
                       epochSecToLocal: (Long) -> LocalDateTime,
                       observedClear: List<Pair<Long, Double>>?,
                       activityIntervals: List<Pair<Long, Long>>?,
                       placementSkippedLines: Int, observedSeeing: List<Pair<Long, Double>>?): NightForecast {
        val (matching, otherSiteRecords) = splitByName(record, night, siteName)
        if (matching.isEmpty()) {
            // An existing history file with nothing for this night counts as NO_RECORD; no file at
            // all counts as NO_HISTORY.
            val coverage = if (record.exists) ForecastCoverage.NO_RECORD else ForecastCoverage.NO_HISTORY
            return NightForecast(night, coverage, emptyList(), 0, 0, otherSiteRecords,
                monitorLogged = activityIntervals != null, conditionsFile = observedClear != null,
                skippedHistoryLines = record.malformedLines,
                conditionsUnreadable = placementSkippedLines)
        }
        val windows = buildWindows(matching, night, anchorStartSec, anchorEndSec)
        val observedClearPoints = (observedClear ?: emptyList()).sortedBy { it.first }
        // NaN and infinite seeing readings are removed so they cannot poison the per-window
        // averages.
        val observedSeeingPoints = (observedSeeing ?: emptyList())
            .filterNot { it.second.isInfinite() || it.second.isNaN() }.sortedBy { it.first }
        val blocks = windows.map { w ->
            val clearInWindow = observedClearPoints.filter { it.first >= w.start && it.first < w.end }
            val seeingInWindow = observedSeeingPoints.filter { it.first >= w.start && it.first < w.end }
            ForecastBlock(
                startSec = w.start, endSec = w.end,
                start = epochSecToLocal(w.start), end = epochSecToLocal(w.end),
                source = w.forecast.source, staleCacheTag = w.forecast.staleCacheTag, fetchedAt = w.forecast.fetchedAtUtc,
                forecastCloudPct = w.cloudPct,
                measuredCloudPct = clearInWindow.takeIf { it.isNotEmpty() }?.let { points -> points.sumOf { it.second } / points.size },
                measuredSamples = clearInWindow.size,
                unsafeSec = activityIntervals?.sumOf { (onStart, onEnd) -> overlapSeconds(w.start, w.end, onStart, onEnd) }?.toDouble(),
                forecastSeeing = w.seeing,
                measuredSeeingArcsec = seeingInWindow.takeIf { it.isNotEmpty() }?.let { points -> points.sumOf { it.second } / points.size },
                measuredSeeingSamples = seeingInWindow.size)
        }
        // The order of these checks matters. Cloudless sources are reported as WEATHERLESS before
        // an all-null cloud check could label them NOT_COVERED. DIRECT needs at least one block
        // for which cloudErrorPct returns a value.
        val coverage = when {
            windows.isEmpty() -> ForecastCoverage.NOT_COVERED
            windows.all { "cloud" !in it.forecast.columns } -> ForecastCoverage.WEATHERLESS
            blocks.all { it.forecastCloudPct == null } -> ForecastCoverage.NOT_COVERED
            blocks.any { it.cloudErrorPct() != null } -> ForecastCoverage.DIRECT
            else -> ForecastCoverage.INDIRECT
        }
        // The fifth value counts distinct forecasts that won at least one window, which can be
        // fewer than the matching ones.
        return NightForecast(night, coverage, blocks, matching.size, windows.map { it.forecast }.distinct().size, otherSiteRecords,
            monitorLogged = activityIntervals != null, conditionsFile = observedClear != null,
            skippedHistoryLines = record.malformedLines,
            conditionsUnreadable = placementSkippedLines)
    }

    /** Score against a stored night: the duration-weighted mean forecast cloud percentage over the last dusk-to-dawn
     *  span recorded for that night, taken from the windows that carry a cloud value. */
    fun summarizeStoredNight(night: StoredNight, record: ForecastHistory.HistoryLoad, siteName: String? = null): StoredNightForecast {
        val night0 = night.nightDate
        val (matching, _) = splitByName(record, night0, siteName)
        if (matching.isEmpty()) {
            val coverage = if (record.exists) ForecastCoverage.NO_RECORD else ForecastCoverage.NO_HISTORY
            return StoredNightForecast(night0, coverage, null, emptyList(),
                lightSec = night.lightSec, darknessSec = night.darknessSec, weatherHold = night.weatherHold)
        }
        val slots = matching.flatMap { f -> f.nights.filter { it.night == night0 } }
        // Only entries that carry both dusk and dawn can set the span, which is why the two
        // non-null assertions below hold.
        val lastSlot = slots.lastOrNull { it.duskUtc != null && it.dawnUtc != null }
            ?: return StoredNightForecast(night0, ForecastCoverage.NO_RECORD, null, emptyList(),
                lightSec = night.lightSec, darknessSec = night.darknessSec, weatherHold = night.weatherHold)
        val startSec = lastSlot.duskUtc!!.epochSecond
        val endSec = lastSlot.dawnUtc!!.epochSecond

        val windows = buildWindows(matching, night0, startSec, endSec)
        // Lists each forecast source that won a window, once each, with its tag.
        val forecastSources = windows.map { labelWithSource(it.forecast.source, it.forecast.staleCacheTag) }.distinct()
        val withCloud = windows.filter { it.cloudPct != null }
        val fallbackCoverage = if (windows.isNotEmpty() && windows.all { "cloud" !in it.forecast.columns })
            ForecastCoverage.WEATHERLESS else ForecastCoverage.NOT_COVERED

        if (withCloud.isEmpty()) return StoredNightForecast(night0, fallbackCoverage, null, forecastSources,
            lightSec = night.lightSec, darknessSec = night.darknessSec, weatherHold = night.weatherHold)

        // Weighted by seconds: 0–3600 at 20% and 3600–5400 at 80% give (72000 + 144000) / 5400 =
        // 40.
        val totalDuration = withCloud.sumOf { it.end - it.start }.toDouble()
        val meanCloudPct = if (totalDuration <= 0) null
            else withCloud.sumOf { (it.end - it.start).toDouble() * it.cloudPct!! } / totalDuration
        return StoredNightForecast(night0, ForecastCoverage.INDIRECT, meanCloudPct, forecastSources,
            lightSec = night.lightSec, darknessSec = night.darknessSec, weatherHold = night.weatherHold)
    }

    fun aggregateByLocation(nights: List<NightForecast>): List<SourceSummary> {
        // Labels keep the order in which they first appear across nights and blocks, which sets
        // the output order.
        val ordered = LinkedHashMap<String, Pair<String, String?>>() // label -> (source, staleCacheTag)
        for (night in nights) for (block in night.blocks) ordered.getOrPut(labelWithSource(block.source, block.staleCacheTag)) { block.source to block.staleCacheTag }
        return ordered.map { (label, id) ->
            val occurrences = nights.map { night -> night to night.blocks.filter { labelWithSource(it.source, it.staleCacheTag) == label } }
                .filter { it.second.isNotEmpty() }
            // Only blocks that have a cloud error and a positive duration are scored. Nights are
            // still counted when they have no scoreable blocks.
            val scoreable = occurrences.flatMap { it.second }.filter { it.cloudErrorPct() != null && it.durationSec > 0 }
            val totalSeconds = scoreable.sumOf { it.durationSec }
            SourceSummary(
                source = id.first, staleCacheTag = id.second,
                nights = occurrences.size,
                directNights = occurrences.count { (_, blocks) -> blocks.any { it.cloudErrorPct() != null } },
                directBlocks = scoreable.size, directSeconds = totalSeconds,
                meanAbsDifference = if (totalSeconds > 0) scoreable.sumOf { Math.abs(it.cloudErrorPct()!!) * it.durationSec } / totalSeconds else null,
                bias = if (totalSeconds > 0) scoreable.sumOf { it.cloudErrorPct()!! * it.durationSec } / totalSeconds else null)
        }
    }

    fun aggregateLocationDetails(nights: List<NightForecast>): List<SeeingSummary> {
        val ordered = LinkedHashMap<String, Pair<String, String?>>()
        for (night in nights) for (block in night.blocks)
            // Only blocks with measured seeing count, and the source "none" is left out entirely.
            if (block.measuredSeeingArcsec != null && block.source != "none") ordered.getOrPut(labelWithSource(block.source, block.staleCacheTag)) { block.source to block.staleCacheTag }
        return ordered.map { (label, id) ->
            val occurrences = nights.map { night -> night.blocks.filter { it.measuredSeeingArcsec != null && labelWithSource(it.source, it.staleCacheTag) == label } }
                .filter { it.isNotEmpty() }
            val scoreable = occurrences.flatten()
            val comparisons = scoreable.map { it.seeingComparison() }
            SeeingSummary(
                source = id.first, staleCacheTag = id.second, nights = occurrences.size,
                blocks = scoreable.size, seconds = scoreable.sumOf { it.durationSec },
                inside = comparisons.count { it == BandComparison.INSIDE },
                better = comparisons.count { it == BandComparison.BETTER },
                worse = comparisons.count { it == BandComparison.WORSE },
                unbanded = scoreable.count { it.seeingComparison() == null && it.seeingRange() == null },
                categories = groupAverages(scoreable))
        }
    }

    /** Measured seeing grouped by forecast seeing band, highest level first, each with its sample count and median. */
    fun groupAverages(blocks: List<ForecastBlock>): List<SeeingCategoryStat> {
        // Blocks with no forecast band are dropped, and each remaining group holds at least one
        // value, so its median exists.
        return blocks.filter { it.measuredSeeingArcsec != null }
            .mapNotNull { block -> block.seeingRange()?.let { band -> band to block.measuredSeeingArcsec!! } }
            .groupBy({ it.first }, { it.second })
            .entries.sortedByDescending { it.key.nativeLevel }
            .map { (band, values) -> SeeingCategoryStat(band.label, values.size, ScoreCalculator.median(values)!!) }
    }

    /** Score forecast blocks against the capture that actually happened: for each block, the count of subframes taken inside it and
     *  the medians of their noise and star-count ratios to the median of their reference group. A group's median is used only when
     *  it has at least three values and is positive. */
    fun scoreAgainstObservations(blocks: List<ForecastBlock>, observations: List<PlacedSubframe>): List<BlockSubs> {
        // Subframes are grouped by reference key so that each one is compared only with the
        // typical value of its own group.
        val byReference = observations.groupBy { ScoreCalculator.referenceKeyOf("", it) }
        fun medians(value: (PlacedSubframe) -> Double?): Map<ScoreCalculator.ReferenceKey, Double?> =
            byReference.mapValues { (_, members) ->
                val values = members.mapNotNull(value)
                if (values.size >= 3) ScoreCalculator.median(values)?.takeIf { it > 0 } else null
            }
        val noiseMedians = medians { it.noise }
        val starMedians = medians { it.starCount?.toDouble() }
        return blocks.map { block ->
            val insideBlock = observations.filter { it.midEpochSec in block.startSec until block.endSec }
            // Each ratio is the subframe's value over its group median; for example, noise 12
            // against a median of 8 gives 1.5. Subframes whose group has no usable median add
            // nothing here but are still included in the count.
            val noiseRatios = insideBlock.mapNotNull { r ->
                r.noise?.let { value -> noiseMedians[ScoreCalculator.referenceKeyOf("", r)]?.let { m -> value / m } }
            }
            val starRatios = insideBlock.mapNotNull { r ->
                r.starCount?.let { value -> starMedians[ScoreCalculator.referenceKeyOf("", r)]?.let { m -> value.toDouble() / m } }
            }
            BlockSubs(insideBlock.size, ScoreCalculator.median(noiseRatios), ScoreCalculator.median(starRatios))
        }
    }
}
