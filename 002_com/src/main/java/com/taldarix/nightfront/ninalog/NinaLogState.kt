package com.taldarix.nightfront.ninalog

import java.time.Instant
import java.time.LocalDate

/**
 * The fold of the NINA log into everything the UI reads.
 *
 * Resolution priority: samples merge by key (first writer wins). Nights
 * resolve to one preferred version per night. Change points dedupe by id,
 * NINA settings by key and plan copies by sha (first writer wins). Discards
 * take the newest cutoff.
 */
data class NinaLogState(
    /** Parsed samples, merged by key, without those before the discard cutoff. */
    val samples: List<StoredSample>,
    /** One resolved night per night, ordered by night. */
    val nights: List<StoredNight>,
    /** Newest appended log file per name. */
    val files: Map<String, StoredLogFile>,
    val settings: StoredSettings?,
    /** change points, deduped by id */
    val changePoints: List<StoredChangePoint>,
    /** first record per key */
    val ninaSettings: List<StoredNinaSetting>,
    /** first copy per sha */
    val planCopies: List<StoredPlanCopy>,
    val malformedLines: Int = 0,
    val unknownLines: Int = 0,
    /** newest manual-discard cutoff (records before this instant are dropped) */
    val discardBefore: Instant? = null,
    val discardSetAt: Instant? = null,
    val discardedSamples: Int = 0,
    val discardedNights: Int = 0,
    /** instant of the first hold-backfill record */
    val holdBackfillAt: Instant? = null,
    val holdBackfillVersion: Int = 0,
    /** whether a settle backfill record was found */
    val settleBackfillDone: Boolean = false,
    /** Nights for which a PHD2 scan was recorded. */
    val phd2ScannedNights: Set<LocalDate> = emptySet(),
    /** Set when stored content could not be decoded. */
    val unreadable: String? = null,
) {
    /** Samples whose kind matches the action's id. */
    fun samplesFor(capabilities: OverheadAction): List<StoredSample> = samples.filter { it.kind == capabilities.id }

    /** The known sample keys. */
    val sampleIds: Set<String> by lazy { samples.mapTo(HashSet(), StoredSample::key) }

    /** The known NINA setting keys. */
    val ninaSettingKeys: Set<String> by lazy { ninaSettings.mapTo(HashSet(), StoredNinaSetting::key) }

    /** The known plan-copy shas. */
    val planCopyIds: Set<String> by lazy { planCopies.mapTo(HashSet(), StoredPlanCopy::sha256) }

    /** One resolved night per date. */
    val nightsByDate: Map<LocalDate, StoredNight> by lazy { nights.associateBy(StoredNight::nightDate) }

    /** Copy of this state carrying the unreadable-content marker. */
    fun withUnreadableContent(unreadable: String): NinaLogState =
        NinaLogState(
            samples, nights, files, settings, changePoints, ninaSettings, planCopies,
            malformedLines, unknownLines, discardBefore, discardSetAt, discardedSamples,
            discardedNights, holdBackfillAt, holdBackfillVersion, settleBackfillDone,
            phd2ScannedNights, unreadable,
        )

    companion object {
        // This state has no settings, no discard and zero counts.
        val EMPTY: NinaLogState =
            NinaLogState(emptyList(), emptyList(), emptyMap(), null, emptyList(), emptyList(), emptyList())

        /**
         * Left-fold of decoded records into a state: deduplicates, applies the
         * imaging-system filter and drops samples, nights, change points and
         * NINA settings dated before the newest discard cutoff.
         */
        @Suppress("LongMethod")
        fun fromRecords(
            records: List<OverheadStoreRecord>,
            filter: String?,
            malformed: Int,
            unknown: Int,
        ): NinaLogState {
            // Insertion order is kept, so samples come out in the order their keys first appeared.
            val samples = LinkedHashMap<String, StoredSample>()
            // keyed by night: two system ids covering one night are one logical night
            val nights = LinkedHashMap<LocalDate, StoredNight>()
            // Reassigning an existing name keeps the position of its first append.
            val logFiles = LinkedHashMap<String, StoredLogFile>()
            // The last settings record wins.
            var settings: StoredSettings? = null
            val changePoints = mutableListOf<StoredChangePoint>()
            val changePointIds = HashSet<String>()
            val ninaSettings = LinkedHashMap<String, StoredNinaSetting>()
            val planCopies = LinkedHashMap<String, StoredPlanCopy>()
            var discardBefore: Instant? = null
            var discardSetAt: Instant? = null
            var holdBackfillAt: Instant? = null
            var holdBackfillVersion = 0
            var settleBackfillDone = false
            // PHD2 night strings that do not parse as dates are skipped.
            val phd2Nights = HashSet<LocalDate>()

            for (record in records) {
                when (record) {
                    is StoredSample -> {
                        // Without a filter every sample passes, and a sample with no system id
                        // passes any filter.
                        if (!matchesFilter(filter, record.imagingSystemId)) continue
                        // first writer wins
                        samples.putIfAbsent(record.key, record)
                    }
                    is StoredNight -> {
                        if (!matchesFilter(filter, record.imagingSystemId)) continue
                        // one logical night per night; the preferred version wins
                        val current = nights[record.nightDate]
                        // On a tie the night already held stays, so the earlier record wins.
                        if (current == null || record.isPreferredOver(current)) {
                            nights[record.nightDate] = record
                        }
                    }
                    is StoredLogFile -> {
                        // newest append wins per name
                        logFiles[record.name] = record
                    }
                    is StoredSettings -> settings = record
                    is StoredChangePoint ->
                        if (changePointIds.add(record.id)) changePoints += record
                    is StoredNinaSetting -> {
                        // first record per key wins
                        ninaSettings.putIfAbsent(record.key, record)
                    }
                    is StoredPlanCopy -> {
                        // first copy per sha wins
                        planCopies.putIfAbsent(record.sha256, record)
                    }
                    is StoredDiscard -> {
                        // newest cutoff wins
                        val cutoff = record.beforeInstant ?: continue
                        // An equal cutoff does not replace the current one, so the set-at time
                        // comes from the first record carrying the newest cutoff. It is null when
                        // that record's time does not parse.
                        if (discardBefore == null || cutoff.isAfter(discardBefore)) {
                            discardBefore = cutoff
                            discardSetAt = runCatching { Instant.parse(record.atUtc) }.getOrNull()
                        }
                    }
                    is StoredHoldBackfill -> {
                        // first record latches the instant; the highest version is kept
                        if (holdBackfillAt == null) {
                            // An unparseable time still latches, as the epoch, so later records
                            // never overwrite it and a non-null value marks that a backfill was
                            // seen.
                            holdBackfillAt = runCatching { Instant.parse(record.atUtc) }.getOrNull()
                                ?: Instant.EPOCH
                        }
                        // The version starts at 0, so zero or negative versions leave it at 0.
                        if (record.version > holdBackfillVersion) {
                            holdBackfillVersion = record.version
                        }
                    }
                    is StoredSettleBackfill -> settleBackfillDone = true
                    is StoredPhd2Scan ->
                        record.nights
                            .mapNotNull { runCatching { LocalDate.parse(it) }.getOrNull() }
                            .forEach(phd2Nights::add)
                }
            }

            // The cutoff is applied only after the whole fold. A discard record therefore also
            // drops records logged before it, and the dedup winner per key is chosen before the
            // cut.
            val cutoff = discardBefore
            val keptSamples = samples.values.filter { isOnOrAfter(cutoff, it.startInstant) }
            // Nights are cut by their anchor instant, not by their date.
            val keptNights = nights.values.filter { isOnOrAfter(cutoff, it.anchorInstant) }
            val keptChangePoints =
                changePoints.filter { isOnOrAfter(cutoff, runCatching { Instant.parse(it.atUtc) }.getOrNull()) }
            val keptNinaSettings =
                ninaSettings.values.filter {
                    // The first record per key is the one tested, so a key with a newer record
                    // after the cutoff is still dropped when its first record falls before it.
                    isOnOrAfter(cutoff, runCatching { Instant.parse(it.firstAtUtc) }.getOrNull())
                }

            // Discard counts are taken against the merged maps. For example, 10 merged samples
            // with 3 before the cutoff give 3 discarded samples and 7 kept.
            return NinaLogState(
                samples = keptSamples,
                nights = keptNights.sortedBy { it.night },
                files = logFiles,
                settings = settings,
                changePoints = keptChangePoints,
                ninaSettings = keptNinaSettings,
                planCopies = planCopies.values.toList(),
                malformedLines = malformed,
                unknownLines = unknown,
                discardBefore = cutoff,
                discardSetAt = if (cutoff == null) null else discardSetAt,
                discardedSamples = samples.size - keptSamples.size,
                discardedNights = nights.size - keptNights.size,
                holdBackfillAt = holdBackfillAt,
                holdBackfillVersion = holdBackfillVersion,
                settleBackfillDone = settleBackfillDone,
                phd2ScannedNights = phd2Nights,
            )
        }

        /**
         * Tiebreak for one logical night covered by two rows: more frames win;
         * an imaged night beats one that is not; with at least as many frames,
         * a set weather hold beats none and a true one beats any other.
         */
        fun StoredNight.isPreferredOver(other: StoredNight): Boolean =
            when {
                lightFrames > other.lightFrames -> true
                // This check sits before the fewer-frames check, so an imaged night wins even with
                // fewer light frames than a night that is not imaged.
                isImaged && !other.isImaged -> true
                // Past this point the two nights have equal light frames, so only the weather hold
                // can decide.
                lightFrames < other.lightFrames -> false
                // Any set weather hold, true or false, beats an unset one.
                other.weatherHold == null && weatherHold != null -> true
                weatherHold == true && other.weatherHold != true -> true
                else -> false
            }

        private fun matchesFilter(
            filter: String?,
            systemId: String?,
        ): Boolean = filter == null || systemId == null || systemId == filter

        /** True when there is no cutoff, no instant, or the instant is not before the cutoff. */
        private fun isOnOrAfter(
            cutoff: Instant?,
            instant: Instant?,
        ): Boolean = cutoff == null || instant == null || !instant.isBefore(cutoff)
    }
}
