/*
 * Turns a NightLog's recorded change entries and its NINA setting history into one time-sorted
 * list of change points. It cuts that list into eras, either per measurement kind or across all
 * kinds. Samples and nights are then summarised per era. changeTimeline produces the list that
 * buildEras, buildRecommendations and buildSettingDetail take as input, while buildSummary works
 * over the most recent night dates instead. The object holds no state between calls.
 */
package com.taldarix.nightfront.ninalog

import java.time.Instant
import java.time.LocalDate

object NightHistoryAnalyzer {

    fun changeTimeline(log: NightLog): List<ChangePoint> {
        // Entries whose kind is not one of the three known strings, or whose timestamp fails
        // Instant.parse, are dropped without error.
        val markers = log.changePoints.mapNotNull { entry ->
            val kind = when (entry.kind) {
                "marker" -> ChangeKind.MARKER
                "config-edit" -> ChangeKind.CONFIG_EDIT
                "apply" -> ChangeKind.APPLY
                else -> return@mapNotNull null
            }
            val at = runCatching { Instant.parse(entry.timestamp) }.getOrNull() ?: return@mapNotNull null
            // A "*" category expands to every MeasurementKind; otherwise category names that
            // fromName does not resolve are discarded.
            val categories = if ("*" in entry.categories) {
                MeasurementKind.entries.toSet()
            } else {
                entry.categories.mapNotNull { MeasurementKind.fromName(it) }.toSet()
            }
            ChangePoint(at, kind, entry.fieldName, entry.before, entry.after, entry.note, categories)
        }
        // Each setting key's history is ordered by its raw timestamp, and a change point is
        // emitted only where the value differs from the previous entry; for values A, A, B at t1,
        // t2, t3 this yields one change at t3 from A to B, and the first entry never yields one.
        val observed = log.ninaSettings.groupBy { it.key }.flatMap { (key, history) ->
            val ordered = history.sortedBy { it.timestamp }
            ordered.mapIndexedNotNull { index, current ->
                if (index == 0) return@mapIndexedNotNull null
                val previous = ordered[index - 1]
                if (current.value == previous.value) return@mapIndexedNotNull null
                val change = runCatching { Instant.parse(current.timestamp) }.getOrNull() ?: return@mapIndexedNotNull null
                ChangePoint(change, ChangeKind.NINA_SETTING, key, previous.value, current.value, null, NinaSettingCategories.categoriesFor(key))
            }
        }
        // sortedBy is stable, so at equal instants explicit markers stay ahead of observed setting
        // changes.
        return (markers + observed).sortedBy { it.at }
    }

    fun filterByCategory(changes: List<ChangePoint>, kind: MeasurementKind?): List<ChangePoint> =
        if (kind == null) changes else changes.filter { kind in it.categories }

    /**
     * Every distinct instant closes the open era and starts the next, so the first era has a null
     * start and the last a null end; changes c1, c2 at t1 and c3 at t2 give (null..t1, no reason),
     * (t1..t2, c2), (t2..open, c3), because a later change at the same instant replaces the
     * reason, and an empty list gives one open era.
     */
    fun buildEras(changes: List<ChangePoint>, kind: MeasurementKind?): List<Era> {
        val relevant = filterByCategory(changes, kind).sortedBy { it.at }
        val eras = mutableListOf<Era>()
        var start: Instant? = null
        var startReason: ChangePoint? = null
        for (change in relevant) {
            if (start == null || change.at.isAfter(start)) {
                eras += Era(start, change.at, startReason)
                start = change.at
                startReason = change
            } else {
                startReason = change
            }
        }
        eras += Era(start, null, startReason)
        return eras
    }

    /**
     * For each setting the current era's statistic is used unless it is insufficient and the era
     * before it is sufficient, in which case that earlier era's statistic is shown with a flag and
     * an explanatory note; if both fall short, the current one is kept.
     */
    fun buildRecommendations(log: NightLog, frame: FrameBounds, changes: List<ChangePoint>): List<EraRow> =
        NinaSettingField.entries.map { setting ->
            val eras = buildEras(changes, MeasurementKind.fromSettingField(setting))
            // buildEras always appends a final era, so last() has an element even when no change
            // matches.
            val current = eras.last()
            val currentStat = SequenceSummarizer.buildStat(
                setting, frame,
                samplePointsInEra(log, setting, current)
            )
            // Null when the setting's timeline has a single era, which leaves nothing to fall back
            // to.
            val predecessor = eras.getOrNull(eras.size - 2)
            if (currentStat.isSufficient || predecessor == null) {
                EraRow(currentStat, current, false, currentStat.sampleCount, null)
            } else {
                val fallback = SequenceSummarizer.buildStat(
                    setting, frame,
                    samplePointsInEra(log, setting, predecessor)
                )
                if (fallback.isSufficient) {
                    val min = SequenceSummarizer.minSamples(setting)
                    EraRow(
                        fallback, predecessor, true, currentStat.sampleCount,
                        "The current era holds ${currentStat.sampleCount} " +
                            "sample${if (currentStat.sampleCount == 1) "" else "s"}, " +
                            "fewer than $min; this recommendation is from the era before it.",
                        current
                    )
                } else {
                    EraRow(currentStat, current, false, currentStat.sampleCount, null)
                }
            }
        }

    /**
     * The window is the last size night dates, taken from imaged nights, or from distinct sample
     * dates when no night is imaged; with size 3 and imaged dates d1 to d5 it keeps d3, d4, d5,
     * and setting statistics and night statistics are both restricted to those dates.
     */
    fun buildSummary(
        log: NightLog,
        frame: FrameBounds,
        lightReliability: Map<LocalDate, Double>,
        size: Int
    ): MovingWindow {
        val imaged = log.nights.filter { it.isImaged }.map { it.nightDate }.sorted()
        val dates = (if (imaged.isEmpty()) log.samples.map { it.nightDate }.distinct().sorted() else imaged).takeLast(size)
        val selected = dates.toSet()
        val settingStats = NinaSettingField.entries.map { setting ->
            SequenceSummarizer.buildStat(setting, frame, log.findSamples(MeasurementKind.fromSettingField(setting)).filter { it.nightDate in selected }.map { it.value to it.slew })
        }
        val scoredNights = log.nights.filter { it.nightDate in selected }
        val nightStats = summarizeNights(scoredNights, lightReliability)
        return MovingWindow(dates, settingStats, nightStats)
    }

    /**
     * Builds the drill-down for a change point: the before/after result of each
     * setting it touched, plus the overall night summary for each neighbouring era.
     */
    fun buildSettingDetail(
        log: NightLog,
        frame: FrameBounds,
        change: ChangePoint,
        lightReliability: Map<LocalDate, Double>,
        changes: List<ChangePoint>
    ): ChangeAnalysis {
        // The change's field name may name a setting directly; it is merged with the settings of
        // its categories, duplicates removed, and ordered by enum position.
        val setting = NinaSettingField.entries.firstOrNull { it.fieldName == change.field }
        val settingsTouched = (change.categories.mapNotNull { it.setting } + listOfNotNull(setting))
            .distinct()
            .sortedBy { it.ordinal }
        val settingRows = settingsTouched.map { current ->
            val (before, after) = findNeighbouringEras(changes, MeasurementKind.fromSettingField(current), change)
            SettingBeforeAfter(
                setting = current,
                before = buildSettingResult(log, frame, current, before),
                after = buildSettingResult(log, frame, current, after)
            )
        }

        // A null kind keeps every change, so the night comparison uses the overall timeline rather
        // than one setting's.
        val (beforeEra, afterEra) = findNeighbouringEras(changes, null, change)
        val beforeNights = nightsInEra(log, beforeEra)
        val afterNights = nightsInEra(log, afterEra)
        // Each side gets either a night summary or, under three nights, only the reason text,
        // never both.
        val beforeInsufficient = insufficient(beforeNights)
        val afterInsufficient = insufficient(afterNights)
        val comparison = SettingComparison(
            before = if (beforeInsufficient == null) summarizeNights(beforeNights, lightReliability) else null,
            after = if (afterInsufficient == null) summarizeNights(afterNights, lightReliability) else null,
            beforeInsufficient = beforeInsufficient,
            afterInsufficient = afterInsufficient
        )
        return ChangeAnalysis(change, settingRows, comparison)
    }

    /** The eras immediately before and after [change], in [kind]'s timeline. */
    private fun findNeighbouringEras(
        changes: List<ChangePoint>,
        kind: MeasurementKind?,
        change: ChangePoint
    ): Pair<Era, Era> {
        // The change itself is excluded; other changes at exactly the same instant are neither
        // before nor after it and so do not bound either era.
        val timeline = filterByCategory(changes, kind).filter { it != change }
        val before = timeline.lastOrNull { it.at.isBefore(change.at) }
        val after = timeline.firstOrNull { it.at.isAfter(change.at) }
        return Era(before?.at, change.at, before) to Era(change.at, after?.at, change)
    }

    private fun buildSettingResult(
        log: NightLog,
        frame: FrameBounds,
        setting: NinaSettingField,
        era: Era
    ): SettingDetail {
        // An insufficient statistic is reported as its sample count and note only, with no
        // numbers.
        val stat = SequenceSummarizer.buildStat(setting, frame, samplePointsInEra(log, setting, era))
        return if (stat.isSufficient) {
            SettingDetail(era, stat.sampleCount, stat, null)
        } else {
            SettingDetail(era, stat.sampleCount, null, stat.note)
        }
    }

    fun summarizeNights(
        nights: List<StoredNight>,
        lightReliability: Map<LocalDate, Double>
    ): NightStats {
        // The delivered ratio averages only nights that have one and is null when none do.
        val delivered = nights.mapNotNull { it.lightToDarknessRatio }
        // Wasted fraction is (reliability − light) / darkness, skipping nights with missing or
        // non-positive darkness or no reliability entry; reliability 3600, light 2700 and darkness
        // 9000 give 0.1.
        val wasted = nights.mapNotNull { night ->
            val darkness = night.darknessSec?.takeIf { it > 0.0 } ?: return@mapNotNull null
            val reliability = lightReliability[night.nightDate] ?: return@mapNotNull null
            reliability / darkness - night.lightSec / darkness
        }
        return NightStats(
            nightCount = nights.size,
            imagedNightCount = nights.count { it.isImaged },
            deliveredRatio = delivered.takeIf { it.isNotEmpty() }?.average(),
            reliabilityKnownNightCount = wasted.size,
            averageWastedFraction = wasted.takeIf { it.isNotEmpty() }?.average()
        )
    }

    /**
     * Era membership is decided by each night's anchor instant, using the Era's own boundary
     * rules.
     */
    private fun nightsInEra(log: NightLog, era: Era): List<StoredNight> =
        log.nights.filter { era.contains(it.anchorInstant) }

    /**
     * Returns a reason when there are fewer than three nights and null otherwise; callers read
     * null as enough nights.
     */
    private fun insufficient(nights: List<StoredNight>): String? =
        if (nights.size < 3) {
            "${nights.size} night${if (nights.size == 1) "" else "s"}, fewer than 3"
        } else {
            null
        }

    /** Sample points for [setting]; a null [era] keeps every sample. */
    private fun samplePointsInEra(
        log: NightLog,
        setting: NinaSettingField,
        era: Era?
    ): List<Pair<Double, SlewCell?>> =
        log.findSamples(MeasurementKind.fromSettingField(setting))
            .filter { era == null || era.contains(it.time) }
            .map { it.value to it.slew }
}
