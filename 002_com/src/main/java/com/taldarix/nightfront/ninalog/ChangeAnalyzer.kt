package com.taldarix.nightfront.ninalog

import java.time.Instant
import java.time.LocalDate

/**
 * Builds the change timeline from the stored change points and NINA setting readbacks,
 * cuts it into eras between changes, and compares overhead recommendations and night
 * statistics across those eras.
 */
object ChangeAnalyzer {

    // region Timeline

    /**
     * The timeline's markers in time order: the stored markers, configuration edits and
     * apply actions, plus one marker for each NINA setting readback whose value differs
     * from the previous readback of the same setting. Each carries the actions it touched.
     *
     * • Change points of any other kind and unparseable instants are dropped.
     * • An affects list holding "*" touches every action.
     * • A setting's first readback bounds nothing and contributes no marker.
     */
    fun buildTimeline(state: NinaLogState): List<ChangePoint> {
        val markers = state.changePoints.mapNotNull { point ->
            val kind = when (point.kind) {
                "marker" -> ChangeKind.MARKER
                "config-edit" -> ChangeKind.CONFIG_EDIT
                "apply" -> ChangeKind.APPLY
                else -> return@mapNotNull null
            }
            val at = runCatching { Instant.parse(point.atUtc) }.getOrNull() ?: return@mapNotNull null
            val affects = if ("*" in point.affects) {
                OverheadAction.entries.toSet()
            } else {
                // Unknown keys are dropped. A marker whose keys are all unknown touches nothing,
                // so it drops out of every tagged filter but stays on the untagged timeline.
                point.affects.mapNotNull { OverheadAction.findById(it) }.toSet()
            }
            ChangePoint(at, kind, point.subject, point.from, point.to, point.note, affects)
        }
        val settingMarkers = state.ninaSettings
            .groupBy { it.setting }
            .flatMap { (key, rows) ->
                var previous: String? = null
                rows.sortedBy { it.firstAtUtc }.mapNotNull { row ->
                    val changedFrom = previous?.takeIf { row.value != it }
                    // This runs before the instant is parsed, so a readback with an unparseable
                    // instant adds no marker but still becomes the value the next readback is
                    // compared against.
                    previous = row.value
                    if (changedFrom == null) null else {
                        runCatching { Instant.parse(row.firstAtUtc) }.getOrNull()?.let { at ->
                            ChangePoint(
                                at = at, kind = ChangeKind.NINA_SETTING, subject = key,
                                from = changedFrom, to = row.value, note = null,
                                affects = NinaSettingsKeys.actionsFor(key),
                            )
                        }
                    }
                }
            }
        // The sort is stable, so stored markers keep their place ahead of setting markers at the
        // same instant.
        return (markers + settingMarkers).sortedBy { it.at }
    }

    /**
     * Timeline rows whose affects set holds the tag; null tag means all.
     */
    fun filterByTag(timeline: List<ChangePoint>, tag: OverheadAction?): List<ChangePoint> =
        if (tag == null) timeline else timeline.filter { tag in it.affects }

    /**
     * The filtered timeline cut into eras: one before the first change, one between each
     * pair of changes, and the current era, which is open-ended.
     */
    fun buildWindows(timeline: List<ChangePoint>, tag: OverheadAction?): List<Era> {
        val changes = filterByTag(timeline, tag).sortedBy { it.at }
        var lower: Instant?
        var startChange: ChangePoint?
        val eras = mutableListOf<Era>()
        lower = null
        startChange = null
        for (change in changes) {
            if (lower != null && !change.at.isAfter(lower)) {
                // A change not after the era's start opens no new era but becomes its starting change.
                startChange = change
                continue
            }
            eras += Era(lower, change.at, startChange)
            lower = change.at
            startChange = change
        }
        // The open-ended current era is always appended, so the result is never empty. Changes at
        // t1 and t2 give (start, t1), (t1, t2) and (t2, open).
        eras += Era(lower, null, startChange)
        return eras
    }

    // endregion

    // region Direct comparison windows

    /**
     * The summary over one row's samples that pass [include]; the dither row is built
     * from its settle, dither and PHD2 settle samples.
     */
    private fun summarizeSamples(
        state: NinaLogState,
        current: OverheadCurrentValues,
        delayKind: OverheadDelayKind,
        include: (StoredSample) -> Boolean,
    ): OverheadRow {
        // Non-dither families pair each duration with its slew cell; the dither row merges three
        // sample sets instead.
        if (delayKind != OverheadDelayKind.DITHER) {
            return Blocker.row(
                delayKind,
                current,
                state.samplesFor(OverheadAction.findBySetting(delayKind))
                    .filter(include)
                    .map { it.durationSec to it.slewCellEnum() },
            )
        }
        // Dither options are the defaults here, not any per-call setting.
        return Blocker.ditherRow(
            current,
            datedDurations(state, include, OverheadAction.DITHER_SETTLE),
            datedDurations(state, include, OverheadAction.DITHER),
            OverheadFailures(),
            datedDurations(state, include, OverheadAction.DITHER_SETTLE_PHD2),
        )
    }

    /**
     * The summary over a window of one row's samples. A null era covers every sample.
     */
    private fun summarizeWindow(
        state: NinaLogState,
        current: OverheadCurrentValues,
        delayKind: OverheadDelayKind,
        era: Era?,
    ): OverheadRow = summarizeSamples(state, current, delayKind) { era == null || era.covers(it.startInstant) }

    /**
     * Each delay family's Minutes to recommend in the current era — its measurement window
     * starts at the family's most recent change point — falling back to the previous era
     * when the current era yields no recommendation but the previous one does, which marks
     * the row as a recommendation from before the newest change.
     */
    fun buildRecommendations(
        state: NinaLogState,
        current: OverheadCurrentValues,
        timeline: List<ChangePoint>,
    ): List<EraRow> = OverheadDelayKind.entries.map { delayKind ->
        val windows = buildWindows(timeline, OverheadAction.findBySetting(delayKind))
        // This is safe because buildWindows always returns at least one era.
        val currentEra = windows.last()
        val currentRow = summarizeWindow(state, current, delayKind, currentEra)
        // With no change for this family there is a single era, size - 2 is -1 and this is null,
        // so the current row is kept.
        val previousEra = windows.getOrNull(windows.size - 2)
        if (currentRow.hasRecommendedMinutes || previousEra == null) {
            EraRow(currentRow, currentEra, usedPreviousEra = false, currentEraSamples = currentRow.samples)
        } else {
            val carried = summarizeWindow(state, current, delayKind, previousEra)
            if (carried.hasRecommendedMinutes) {
                EraRow(
                    row = carried,
                    era = previousEra,
                    usedPreviousEra = true,
                    currentEraSamples = currentRow.samples,
                    note = "The current era holds ${currentRow.samples} sample" +
                        "${if (currentRow.samples == 1) "" else "s"}, fewer than " +
                        "${Blocker.minimumSamples(delayKind)}; this recommendation is " +
                        "from the era before it.",
                    currentEra = currentEra,
                )
            } else {
                // Neither era recommends, so the current era's row is kept and its own reason is
                // reported.
                EraRow(currentRow, currentEra, usedPreviousEra = false, currentEraSamples = currentRow.samples)
            }
        }
    }

    // endregion

    // region Report windows

    /**
     * The report view: each delay family's summary over the samples of the most recent
     * [lastNights] nights, plus night statistics over those nights.
     */
    fun buildReport(
        state: NinaLogState,
        current: OverheadCurrentValues,
        actualMinutes: Map<LocalDate, Double>,
        lastNights: Int,
    ): MovingWindow {
        val nights = recentNightDates(state, lastNights)
        val nightSet = nights.toSet()
        val rows = OverheadDelayKind.entries.map { delayKind ->
            summarizeSamples(state, current, delayKind) { it.nightDate in nightSet }
        }
        val storedWindow = state.nights.filter { it.nightDate in nightSet }
        return MovingWindow(
            nights = nights,
            rows = rows,
            series = computeNightStats(storedWindow, actualMinutes),
        )
    }

    // endregion

    // region Change comparison

    /**
     * One change's effect: for each delay family the change touched, the summaries over
     * the eras just before and just after it under that family's own filter, plus night
     * statistics for the nights on either side that had no weather hold.
     */
    fun buildChangeComparison(
        state: NinaLogState,
        current: OverheadCurrentValues,
        change: ChangePoint,
        actualMinutes: Map<LocalDate, Double>,
        timeline: List<ChangePoint>,
    ): BeforeAfter {
        // The untagged neighbours bound the night comparison, while each family row below uses its
        // own filtered neighbours. The two pairs of eras can differ in width.
        val windows = findAdjacentWindows(timeline, null, change)
        val before = windows.first
        val after = windows.second
        val beforeNights = nightsInWindow(state, before)
        val afterNights = nightsInWindow(state, after)
        // Unknown hold status (null) is excluded here as well as held nights; both are counted
        // separately by countNightStatus.
        val beforeSideOpen = beforeNights.filter { it.weatherHold == false }
        val afterSideOpen = afterNights.filter { it.weatherHold == false }
        // Families come from the touched actions plus the family whose field name equals the
        // change's subject, with duplicates removed and kept in enum order.
        val settings = (
            change.affects.mapNotNull { it.setting } +
                listOfNotNull(OverheadDelayKind.entries.firstOrNull { it.fieldName == change.subject })
            ).distinct().sortedBy { it.ordinal }
        val rows = settings.map { delayKind ->
            val settingWindows = findAdjacentWindows(timeline, OverheadAction.findBySetting(delayKind), change)
            SettingBeforeAfter(
                delayKind,
                summarizeEra(state, current, delayKind, settingWindows.first),
                summarizeEra(state, current, delayKind, settingWindows.second),
            )
        }
        val beforeMessage = shortNightsMessage(beforeSideOpen)
        val afterMessage = shortNightsMessage(afterSideOpen)
        // Statistics are computed only for a side with at least three open nights; otherwise that
        // side carries the message instead.
        val nightComparison = NightsBeforeAfter(
            if (beforeMessage == null) computeNightStats(beforeSideOpen, actualMinutes) else null,
            if (afterMessage == null) computeNightStats(afterSideOpen, actualMinutes) else null,
            beforeMessage,
            afterMessage,
            countNightStatus(beforeNights),
            countNightStatus(afterNights),
        )
        return BeforeAfter(change, rows, nightComparison)
    }

    /**
     * The dates of the most recent [max] imaged nights, oldest first; when no night is
     * imaged, the distinct sample dates stand in.
     */
    fun recentNightDates(state: NinaLogState, max: Int): List<LocalDate> {
        val dates = state.nights
            .filter { it.isImaged }
            .map(StoredNight::nightDate)
            .sorted()
        // takeLast keeps the newest dates and returns an empty list for zero. Kotlin throws
        // IllegalArgumentException for a negative count.
        return (dates.ifEmpty { state.samples.map { it.nightDate }.distinct().sorted() }).takeLast(max)
    }

    // endregion

    // region Night statistics

    fun computeNightStats(
        usable: List<StoredNight>,
        actualMinutes: Map<LocalDate, Double>,
    ): NightSeriesStats {
        // Nights without a light-per-darkness value are skipped here, but they still count toward
        // counted.
        val actuals = usable.mapNotNull { it.lightPerDarknessSec() }
        // Per night: the mapped value per darkness second minus the night's light per
        // darkness second; nights without positive darkness or a mapped value are skipped.
        val deviations = usable.mapNotNull { night ->
            val darkness = night.darknessSec ?: return@mapNotNull null
            if (darkness <= 0.0) return@mapNotNull null
            val predictedForNight = actualMinutes[night.nightDate] ?: return@mapNotNull null
            // Mapped 300, darkness 3600 and light 240 give 300/3600 - 240/3600, which is about
            // 0.0167.
            predictedForNight / darkness - night.lightSec / darkness
        }
        return NightSeriesStats(
            nights = usable.size,
            imagedNights = usable.count { it.isImaged },
            meanActualFraction = if (actuals.isEmpty()) null else actuals.average(),
            nightsWithPlan = deviations.size,
            meanPredictedMinusActual = if (deviations.isEmpty()) null else deviations.average(),
        )
    }

    // endregion

    // region Shared window mechanics

    /**
     * The eras around one change point under one tag: the previous in-tag change or the
     * beginning bounds before, the next in-tag change or now bounds after.
     */
    private fun findAdjacentWindows(
        timeline: List<ChangePoint>,
        tag: OverheadAction?,
        change: ChangePoint,
    ): Pair<Era, Era> {
        // The change itself is removed. Other changes at exactly its instant are neither before
        // nor after it, so they bound neither era.
        val filtered = filterByTag(timeline, tag).filterNot { it == change }
        val before = filtered.lastOrNull { it.at.isBefore(change.at) }
        val after = filtered.firstOrNull { it.at.isAfter(change.at) }
        // A missing neighbour leaves that bound null: the before era then starts at the beginning,
        // and the after era is open-ended.
        return Era(before?.at, change.at, before) to Era(change.at, after?.at, change)
    }

    /**
     * One family's summary over one era, carrying the row when it yields a recommendation
     * and the row's reason otherwise.
     */
    private fun summarizeEra(
        state: NinaLogState,
        current: OverheadCurrentValues,
        delayKind: OverheadDelayKind,
        era: Era,
    ): BeforeAfterSide {
        val row = summarizeWindow(state, current, delayKind, era)
        return if (row.hasRecommendedMinutes) {
            BeforeAfterSide(era, row.samples, row, null)
        } else {
            // Exactly one of row or reason is set.
            BeforeAfterSide(era, row.samples, null, row.belowThreshold)
        }
    }

    private fun datedDurations(
        state: NinaLogState,
        include: (StoredSample) -> Boolean,
        action: OverheadAction,
    ) = state.samplesFor(action)
        .filter(include)
        .map { it.nightDate to it.durationSec }

    /**
     * Nights are placed in eras by their anchor instant, while samples are placed by their start
     * instant.
     */
    private fun nightsInWindow(
        state: NinaLogState,
        era: Era,
    ): List<StoredNight> = state.nights.filter { era.covers(it.anchorInstant) }

    private fun countNightStatus(nights: List<StoredNight>): HoldCounts =
        HoldCounts(
            held = nights.count { it.weatherHold == true },
            unknown = nights.count { it.weatherHold == null },
        )

    private fun shortNightsMessage(nights: List<StoredNight>): String? = when {
        nights.size < 3 ->
            "${nights.size} night${if (nights.size == 1) "" else "s"} with no weather hold, " +
                "fewer than 3"
        else -> null
    }

    // endregion
}
