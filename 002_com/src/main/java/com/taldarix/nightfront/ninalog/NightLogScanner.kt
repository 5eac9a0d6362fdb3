/*
 * Scans a NINA log folder and appends to the overhead ledger what it has not stored yet: settings
 * change points, per-sample overhead timings, one record per observing night, NINA setting
 * windows, per-file scan state, PHD2 settle samples, backfill markers and copies of plan files.
 * `scan` reads one ledger summary first and compares everything against that snapshot. It picks
 * the files that need parsing and parses them as one set. It then turns the parse into records and
 * filters each against the settle rule and the discard cutoff. Every record, including those
 * `copyNewPlanFiles` adds, is gathered in one list and appended in a single call before the
 * summary is read again.
 */
package com.taldarix.nightfront.ninalog

import com.taldarix.nightfront.journal.FileJournal
import java.math.BigDecimal
import java.nio.file.Files
import java.nio.file.Path
import java.security.MessageDigest
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.UUID
import kotlin.io.path.name

/**
 * Scans the NINA night logs, the PHD2 guide logs and the tonight-plan files named by an
 * [OverheadScanRequest] and appends the new records to the overhead ledger.
 *
 * A log file is parsed again only when it is new or changed, when its night has not settled yet
 * (see [isSettled]), or when its recorded nights still await a backfill.
 */
object NightLogScanner {
    /**
     * Four fractional-second digits; the formatted local start is also part of each sample key, so
     * two samples of one kind whose starts format alike share a key and only the first is stored.
     */
    private val DATE_TIME_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSS")

    /** Scans per the [request] and appends what is new to the ledger. */
    fun scan(request: OverheadScanRequest, nowInstant: Instant = Instant.now()): OverheadScanResult {
        // This snapshot is the only view of the ledger during the scan; records appended later in
        // this call are not seen by the checks below.
        val store = OverheadLedger2.readSummary(request.configFile, request.imagingSystemId)
        // An unreadable ledger still reports the folder as reachable, carries the detail as the
        // only note and stores nothing, without looking at the folder.
        store.unreadable?.let { detail ->
            return OverheadScanResult(
                reachable = true,
                logFiles = 0,
                filesRead = 0,
                samplesAdded = 0,
                nightsAdded = 0,
                nightsUpdated = 0,
                heldBackNights = emptyList(),
                plansCopied = 0,
                changePointsAdded = 0,
                notes = listOf(detail),
                store = store,
                scannedAt = nowInstant,
            )
        }
        val folder = request.logsFolder
        // An unreachable folder ends the scan before anything is stored, including settings change
        // points and plan copies.
        if (!Files.isDirectory(folder)) {
            return OverheadScanResult(
                reachable = false,
                logFiles = 0,
                filesRead = 0,
                samplesAdded = 0,
                nightsAdded = 0,
                nightsUpdated = 0,
                heldBackNights = emptyList(),
                plansCopied = 0,
                changePointsAdded = 0,
                notes = listOf("The night logs folder $folder cannot be reached; nothing was read or stored."),
                store = store,
                scannedAt = nowInstant,
            )
        }

        // Collects every record of this scan for the single append at the end; `copyNewPlanFiles`
        // adds its plan-copy records to it too.
        val records = ArrayList<OverheadStoreRecord>()
        val readErrors = ArrayList<String>()
        var changePointsAdded = 0
        val currentValues = request.current
        val switches = request.switches
        // Settings are compared only when both the current values and the switches were supplied.
        if (currentValues != null && switches != null) {
            val currentSettings = StoredSettings.fromCurrent(
                savedAt = nowInstant,
                values = currentValues,
                switches = switches,
            )
            val unsaved = request.unsaved
            // The values the user actually has in hand: the unsaved edit when there is one,
            // otherwise the current settings themselves.
            val userWrites = unsaved?.let { StoredSettings.fromCurrent(nowInstant, it.current, it.switches) }
                ?: currentSettings
            val latest = store.settings
            // With no stored settings yet, the full current settings are stored once, without
            // change points.
            if (latest == null) {
                records.add(currentSettings)
            } else {
                val latestFields = latest.toFieldPairs().toMap()
                val currentFields = userWrites.toFieldPairs().toMap()
                // A field counts as changed only when the current value differs from the stored
                // one and the user-side value agrees with it. Example: stored 2, current 3,
                // unsaved 3 gives a change point from 2 to 3; with unsaved 4 the field is skipped.
                val changed = currentSettings.toFieldPairs()
                    .filter { (key, value) -> latestFields[key] != value && currentFields[key] == value }
                if (changed.isNotEmpty()) {
                    changed.forEach { (key, value) ->
                        records.add(
                            StoredChangePoint(
                                id = UUID.randomUUID().toString(),
                                atUtc = nowInstant.toString(),
                                kind = "config-edit",
                                subject = key,
                                from = latestFields[key],
                                to = value,
                            ),
                        )
                    }
                    // One change point per changed field, then one merged settings record that
                    // takes only those fields from the current settings.
                    records.add(latest.mergeFrom(currentSettings, changed.map { it.first }.toSet(), nowInstant))
                    changePointsAdded += changed.size
                }
            }
        }
        val found = LogFileFinder.findLogFiles(listOf(folder))
        // Size and modification time of each file, or null when either cannot be read.
        val stats = found.associateWith { file ->
            runCatching { Files.size(file) to Files.getLastModifiedTime(file).toMillis() }.getOrNull()
        }
        // A file that cannot be measured is simply not processed this scan.
        val considered = found.filter { stats[it] != null }

        // Both lists are empty once their backfill is done; a stored night awaiting either
        // backfill forces its files to be parsed again.
        val holdDates = nightDates(store)
        val settleBackfillDates = settleDates(store)
        val pendingDates = (holdDates + settleBackfillDates).distinct()
        // Insertion-ordered and free of duplicates, so the peer and companion additions below
        // never parse a file twice.
        val toParse = LinkedHashSet(considered.filter { needsRescan(stats, store, pendingDates, it) })
        // Nights named by any measurable log file; `isSettled` treats such a night as settled at
        // once.
        val nightsWithLogs = considered.mapNotNull { LogNightName.nightOf(it.name) }.toSet()
        // Every file of a night that is being parsed is parsed with it.
        val toParseNights = toParse.mapNotNull { LogNightName.nightOf(it.name) }.toSet()
        considered.filter { LogNightName.nightOf(it.name) in toParseNights }.forEach { toParse.add(it) }
        // Must run after the night expansion so that companions of files pulled in by night are
        // added too.
        addCompanions(toParse, considered)

        // Parse the set, then add every other known file whose recorded nights include a parsed
        // night that has no stored summary, until no file is added.
        var parsed: NinaLogParseResult? = null
        // Keyed by process id, which may be null.
        var parsedDateRanges: Map<String?, ClosedRange<LocalDate>> = emptyMap()
        // Each pass parses the whole set again from scratch. The set only grows and is bounded by
        // the measurable files, so the loop ends at the latest when no further file qualifies.
        while (toParse.isNotEmpty()) {
            val result = LogReader.loadFromPaths(toParse.toList(), LogReader.parseZoneId(request.location.timezoneId, request.fallbackZone))
            parsed = result
            // Date ranges are kept per process, including processes that yield no night.
            parsedDateRanges = result.processes.mapNotNull { process ->
                sessionDateRange(process)?.let { process.id to it }
            }.toMap()
            // Parsed nights that have no stored night record yet.
            val unsummarized = datesInRanges(parsedDateRanges.values).filter { it !in store.nightsByDate }.toSet()
            // Only files already known to the store can qualify here; unknown files were already
            // chosen by `needsRescan`.
            val later = considered.filter { file ->
                file !in toParse &&
                    store.files[file.name]?.nightRange?.let { range -> unsummarized.any { it in range } } == true
            }
            if (later.isEmpty()) break
            toParse.addAll(later)
            addCompanions(toParse, considered)
        }

        // When neither current nor unsaved values were given, the analysis runs against all-zero
        // current values.
        val nightSummary = parsed?.let {
            Blocker.analyze(
                parseResult = it,
                currentValues = request.current ?: request.unsaved?.current ?: OverheadCurrentValues(0.0, 0.0, 0.0, 0.0),
                excluded = request.movingTargetNames,
            )
        }
        val zones = parsed?.let { NightZoneResolver.fromZoneData(it, request.fallbackZone) }
            ?: run {
                // Nothing was parsed: fall back to the offset the newest stored night recorded.
                val stampedOffset = store.nights.lastOrNull()?.utcOffset
                // An offset text that `ZoneOffset.of` rejects becomes null, and the resolver is
                // built from the fallback zone alone.
                val disclosed = stampedOffset?.let { runCatching { ZoneOffset.of(it) }.getOrNull() }
                disclosed?.let { NightZoneResolver.ofFixed(it, request.fallbackZone) }
                    ?: NightZoneResolver.ofFixed(null, request.fallbackZone)
            }
        // Local wall time in the resolved zone; every settle check below compares against it.
        val now = zones.localTime(nowInstant)
        // Records that start before this cutoff are dropped; with no cutoff nothing is dropped.
        val skylight = store.discardBefore
        val deferredDates = sortedSetOf<LocalDate>()
        var samplesAdded = 0
        var nightsAdded = 0
        var nightsUpdated = 0

        // Nothing from the NINA logs is stored unless a parse ran in this scan.
        if (parsed != null && nightSummary != null) {
            // Seeded with the stored sample ids; `add` returning false skips a sample already
            // stored or already added in this scan.
            val sampleKeys = HashSet(store.sampleIds)
            var dropped = 0
            for (sample in nightSummary.measured) {
                // Samples of unsettled nights are not stored; their dates are reported back as
                // held-back nights.
                if (!isSettled(nightsWithLogs, now, sample.date)) {
                    deferredDates.add(sample.date)
                    continue
                }
                val record = sample.toGuideSample(zones, request.imagingSystemId)
                if (record == null) { dropped++; continue } // the duration was not finite
                if (!predatesCutoff(skylight, record.startInstant) && sampleKeys.add(record.key)) {
                    records.add(record)
                    samplesAdded++
                }
            }
            if (dropped > 0) {
                readErrors.add("$dropped sample(s) with a non-finite duration were left out.")
            }
            val scanDates = datesInRanges(parsedDateRanges.values).toSet()
            val planEntries = collectPlanEntries(request, store, zones, scanDates)
            // The site resolver sees the plan entries of every night that was parsed, plus the
            // statements found in the parse.
            val resolver = SiteResolver(request.location, severalSites = false, plans = planEntries, statements = SiteResolver.collectStatements(parsed))
            val nightProvider = NightLogProvider(resolver, request.twilightType, zones)
            for (night in toNightRecords(parsed, nightProvider, zones, request.imagingSystemId, nowInstant)) {
                val date = night.nightDate
                if (!isSettled(nightsWithLogs, now, date)) { deferredDates.add(date); continue }
                // A night anchored before the cutoff is skipped without being reported as held
                // back.
                if (predatesCutoff(skylight, night.anchorInstant)) continue
                val current = store.nightsByDate[date]
                if (current == null) {
                    records.add(night); nightsAdded++
                } else if (with(NinaLogState) { night.isPreferredOver(current) }) {
                    records.add(night); nightsUpdated++
                }
            }
            val nightSettingKeys = HashSet(store.ninaSettingKeys)
            for (s in toNinaSettings(parsed, nightSummary, zones)) {
                // The night text comes from `LocalDate.toString` in `toNinaSettings`, so it parses
                // back as an ISO date.
                if (!isSettled(nightsWithLogs, now, LocalDate.parse(s.night))) continue
                // A first-seen time that fails to parse counts as not predating the cutoff, so the
                // setting is kept.
                if (!predatesCutoff(skylight, runCatching { Instant.parse(s.firstAtUtc) }.getOrNull()) &&
                    nightSettingKeys.add(s.key)
                ) records.add(s)
            }
            // Maps each file name to the process that read it; if a name appears under two
            // processes, `toMap` keeps the last.
            val processByName = parsed.processes.flatMap { process -> process.files.map { it to process } }.toMap()
            for (file in toParse) {
                // Non-null because every parsed file passed the measurable filter.
                val (fileSize, fileTime) = stats.getValue(file)!!
                val process = processByName[file.name]
                val dates = process?.let { parsedDateRanges[it.id] }
                // A file with no night range counts as complete; otherwise it is complete once its
                // last night is settled, and an incomplete file is parsed again by the next scan.
                val settled = dates == null || isSettled(nightsWithLogs, now, dates.endInclusive)
                val understood = StoredLogFile(
                    file.name,
                    fileSize,
                    fileTime,
                    dates?.start?.toString(),
                    dates?.endInclusive?.toString(),
                    settled,
                    process?.id,
                )
                // The file record is appended only when it differs from the stored entry by
                // `equals`, so an unchanged file adds nothing.
                if (store.files[file.name] != understood) records.add(understood)
            }
        }

        // PHD2 settle samples of settled nights whose guide logs have not been scanned yet.
        val phd2Folder = request.phd2Folder
        if (phd2Folder != null) {
            // Stored nights plus the nights created in this scan, minus those whose guide logs
            // were already scanned or that are not settled yet.
            val candidates = (nightsOf(store.nights) + nightsOf(records.filterIsInstance<StoredNight>()))
                .filter { it !in store.phd2ScannedNights && isSettled(nightsWithLogs, now, it) }.toSortedSet()
            if (candidates.isNotEmpty()) {
                val readPhd2 = Phd2Log.read(phd2Folder, candidates, zones)
                readPhd2.message?.let { readErrors.add("PHD2 settle times were not read: $it.") }
                if (readPhd2.errors.isNotEmpty()) readErrors.add("${readPhd2.errors.size} PHD2 guide log(s) could not be opened.")
                val sampleKeys2 = HashSet(store.sampleIds)
                var added = 0
                for (se in Phd2SettleExtractor.extract(readPhd2)) {
                    // Failed settles, nights outside the candidates and non-finite durations are
                    // skipped.
                    if (!se.success || se.observingNight !in candidates || !se.settleSec.isFinite()) continue
                    // Same key form as the NINA samples; the kind prefix keeps PHD2 keys apart
                    // from them.
                    val at = se.at.format(DATE_TIME_FORMAT)
                    val kind = OverheadAction.DITHER_SETTLE_PHD2.id
                    val record = StoredSample(
                        kind = kind,
                        key = "$kind|$at",
                        night = se.observingNight.toString(),
                        startLocal = at,
                        startUtc = zones.toInstant(se.at).toString(),
                        durationSec = se.settleSec,
                        imagingSystemId = request.imagingSystemId,
                        logFile = se.file,
                    )
                    if (!predatesCutoff(skylight, record.startInstant) && sampleKeys2.add(record.key)) {
                        records.add(record); added++
                    }
                }
                // An empty scan leaves the dates unscanned, so the next scan tries again.
                if (readPhd2.nightDates.isNotEmpty()) {
                    // Records the dates the reader reported so later scans can leave them out.
                    records.add(StoredPhd2Scan(nowInstant.toString(), readPhd2.nightDates.map { it.toString() }))
                }
                samplesAdded += added
            }
        }

        // The backfill markers are written once the stored nights have been revisited.
        if (holdDates.isNotEmpty() || store.holdBackfillVersion < 2 && store.nights.isEmpty() && records.any { it is StoredNight }) {
            records.add(StoredHoldBackfill(nowInstant.toString(), holdDates.map { it.toString() }, 2))
        }
        // Same rule as the hold marker, keyed on whether the settle backfill is already done.
        if (settleBackfillDates.isNotEmpty() || !store.settleBackfillDone && store.nights.isEmpty() && records.any { it is StoredNight }) {
            records.add(StoredSettleBackfill(nowInstant.toString(), settleBackfillDates.map { it.toString() }))
        }

        // Runs before the append so its plan-copy records go into the same single write.
        val copied = copyNewPlanFiles(request, store, zones, nowInstant, records, readErrors)
        OverheadLedger2.appendRecords(request.configFile, records)
        // The summary is read again only when something was appended; otherwise the first snapshot
        // is returned.
        val after = if (records.isEmpty()) store else OverheadLedger2.readSummary(request.configFile, request.imagingSystemId)
        val deferred = deferredDates.toList()
        return OverheadScanResult(
            reachable = true,
            logFiles = found.size,
            filesRead = toParse.size,
            samplesAdded = samplesAdded,
            nightsAdded = nightsAdded,
            nightsUpdated = nightsUpdated,
            heldBackNights = deferred,
            plansCopied = copied,
            changePointsAdded = changePointsAdded,
            notes = readErrors,
            store = after,
            scannedAt = nowInstant,
        )
    }

    /** The plan entries of the given nights: copied plans first, then plans found in the plan folder. */
    fun collectPlanEntries(
        request: OverheadScanRequest,
        store: NinaLogState,
        zones: NightZoneResolver,
        dates: Set<LocalDate>,
    ): List<NightPlan> {
        // No dates means no plans are read at all.
        if (dates.isEmpty()) return emptyList()
        val copied = KeptPlanLoader.load(request.configFile, store)
            .filter { it.night in dates }
            .mapNotNull { copy -> planEntry(copy.night, copy.sourceName, copy.writtenAt) { Files.readString(copy.path) } }
        val planFolder = request.planFolder?.takeIf { Files.isDirectory(it) } ?: return copied
        val live = runCatching { LogFileFinder.findPlanFiles(listOf(planFolder)) }.getOrDefault(emptyList())
            .mapNotNull { file ->
                val modified = runCatching { zones.localTime(Files.getLastModifiedTime(file).toInstant()) }.getOrNull()
                TonightPlanParser.parseTargetDate(file.name, modified)
                    ?.takeIf { it in dates }
                    ?.let { night -> planEntry(night, file.name, modified) { Files.readString(file) } }
            }
        // Both sources are kept; copied plans come first in the list.
        return copied + live
    }

    /** Dates still awaiting the hold backfill; empty once it is done. */
    fun nightDates(store: NinaLogState): List<LocalDate> =
        if (store.holdBackfillVersion >= 2) { emptyList() } else { nightsOf(store.nights) }

    /** Dates still awaiting the settle backfill; empty once it is done. */
    fun settleDates(store: NinaLogState): List<LocalDate> =
        if (store.settleBackfillDone) { emptyList() } else { nightsOf(store.nights) }

    /**
     * Nights whose date cannot be read are left out rather than failing the scan.
     */
    private fun nightsOf(nights: List<StoredNight>) = nights.mapNotNull { runCatching { it.nightDate }.getOrNull() }

    /**
     * The observing-night range of a parsed process, from its earliest to its latest span, trigger
     * or marker (safety markers excluded), or null when it has none.
     */
    fun sessionDateRange(process: NinaProcessLog): ClosedRange<LocalDate>? {
        var lowest: LocalDateTime? = null
        var highest: LocalDateTime? = null
        // Tracks the earliest and latest instant seen, writing the two captured variables.
        fun note(at: LocalDateTime) {
            if (lowest == null || at.isBefore(lowest)) lowest = at
            if (highest == null || at.isAfter(highest)) highest = at
        }
        process.spans.forEach { note(it.start); note(it.end) }
        process.triggers.forEach { note(it.at) }
        process.points.filter { it !is SafetyState }.forEach { note(it.timestamp) }
        val first = lowest ?: return null
        // `highest` is set whenever `lowest` is, so the assertion holds; both ends are mapped to
        // their observing night.
        return NightDate.observingNight(first)..NightDate.observingNight(highest!!)
    }

    /** Every date of the given ranges; ranges of concurrent processes may overlap. */
    private fun datesInRanges(ranges: Collection<ClosedRange<LocalDate>>): List<LocalDate> =
        ranges.flatMap { r -> generateSequence(r.start) { d -> d.plusDays(1).takeIf { !it.isAfter(r.endInclusive) } }.toList() }

    /** Adds every considered file that shares a normalized log name with a file about to be parsed. */
    private fun addCompanions(toParse: MutableSet<Path>, considered: List<Path>) {
        // Files whose name does not normalize are never grouped with others.
        val wantedPrefixes = toParse.mapNotNull { file -> LogFileNames.normalizeLogName(file.name) }.toSet()
        for (file in considered) {
            if (file in toParse) continue
            val prefix = LogFileNames.normalizeLogName(file.name) ?: continue
            if (prefix in wantedPrefixes) toParse.add(file)
        }
    }

    /**
     * A file is parsed when it is unknown, when its recorded nights include a date awaiting a
     * backfill, when its size or modification time changed, or when its night was not settled.
     */
    private fun needsRescan(stats: Map<Path, Pair<Long, Long>?>, store: NinaLogState, nightDates: List<LocalDate>, file: Path): Boolean {
        // The assertion holds because only measurable files are passed in.
        val (fileSize, fileTime) = stats.getValue(file)!!
        val understood = store.files[file.name] ?: return true
        // The backfill check comes first, so even an unchanged file is parsed while its recorded
        // nights await a backfill.
        if (nightDates.isNotEmpty() && understood.nightRange?.let { r -> nightDates.any { r.contains(it) } } == true) {
            return true
        }
        // A file stored as incomplete is always parsed again, even when size and time match.
        return understood.sizeBytes != fileSize || understood.modifiedMillis != fileTime || !understood.complete
    }

    /** True when the night has a log file or the local clock has reached noon of the following day. */
    private fun isSettled(logDates: Set<LocalDate>, now: LocalDateTime, date: LocalDate): Boolean =
        date in logDates || !now.isBefore(date.plusDays(1).atTime(12, 0))

    /** True when both instants are known and [at] lies before the [cutoff]. */
    private fun predatesCutoff(cutoff: Instant?, at: Instant?): Boolean =
        cutoff != null && at != null && at.isBefore(cutoff)

    private fun planEntry(night: LocalDate, name: String, modified: LocalDateTime?, read: () -> String): NightPlan? =
        runCatching { TonightPlanParser.parseTonightPlan(name, read(), modified) }.getOrNull()?.copy(night = night)

    /** Finite-or-null. */
    private fun Double?.finite() = this?.takeIf(Double::isFinite)

    /** The stored form of a measured overhead, or null when its duration is not finite. */
    fun MeasuredOverhead.toGuideSample(zones: NightZoneResolver, imagingSystemId: String?): StoredSample? {
        // A non-finite duration yields null, which `scan` counts as a dropped sample.
        if (!durationSec.isFinite()) return null
        val geometry = slew
        val at = start.format(DATE_TIME_FORMAT)
        return StoredSample(
            kind = kind.id,
            key = "${kind.id}|$at",
            night = date.toString(),
            startLocal = at,
            startUtc = zones.toInstant(start).toString(),
            durationSec = durationSec,
            imagingSystemId = imagingSystemId,
            ninaVersion = ninaVersion,
            processId = processId,
            logFile = logFile,
            slewCell = geometry?.cell?.name,
            separationDeg = geometry?.separationDeg.finite(),
            positionAngleDeltaDeg = geometry?.positionAngleDeltaDeg.finite(),
            target = geometry?.target,
            slewAttempts = geometry?.slewAttempts,
            rotationAttempts = geometry?.rotationAttempts,
            solves = geometry?.solves,
            runaway = geometry?.runaway?.map { it.name }?.sorted()?.takeUnless { it.isEmpty() },
        )
    }

    /** One night record per observing night the non-simulator processes touch. */
    fun toNightRecords(
        parsed: NinaLogParseResult,
        provider: NightResolver,
        zones: NightZoneResolver,
        imagingSystemId: String?,
        nowInstant: Instant,
    ): List<StoredNight> {
        // Processes flagged as simulator sessions contribute no nights.
        val processes = parsed.processes.filter { CalibrationMode.SIMULATOR !in it.flags }
        val completed = NightCompletion.completedDates(processes.map { CompletionInput(it) }, provider, zones)
        val exposureSeconds = HashMap<LocalDate, Double>()
        val lightCounts = HashMap<LocalDate, Int>()
        val dates = sortedSetOf<LocalDate>()
        for (process in processes) {
            // Spans, non-safety points and triggers all add nights, so a night with no completed
            // frame still gets a record.
            process.spans.forEach { dates.add(NightDate.observingNight(it.start)) }
            process.points.filter { it !is SafetyState }.forEach { dates.add(NightDate.observingNight(it.timestamp)) }
            process.triggers.forEach { dates.add(NightDate.observingNight(it.at)) }
            for (frame in process.completedSpans()) {
                val date = NightDate.observingNight(frame.start)
                // A frame without an exposure adds zero seconds but still counts as one light.
                exposureSeconds.merge(date, frame.exposure?.exposureSec ?: 0.0, Double::plus)
                lightCounts.merge(date, 1, Int::plus)
            }
        }
        // Nights with no counted lights are stored as "no-light" with zero exposure.
        return dates.map { date ->
            val night = provider.findNight(date)
            // Without a known anchor the night is anchored at 18:00 local time.
            val anchor = night?.duskUtc ?: zones.toInstant(night?.dusk ?: date.atTime(18, 0))
            val lights = lightCounts[date] ?: 0
            StoredNight(
                date.toString(),
                if (lights > 0) "imaged" else "no-light",
                exposureSeconds[date] ?: 0.0,
                lights,
                night?.darknessSeconds?.takeIf { it.isFinite() },
                anchor.toString(),
                zones.offsetAt(anchor).id,
                imagingSystemId,
                nowInstant.toString(),
                date in completed,
            )
        }
    }

    /** The NINA settings seen per night, with the first and last time each value was seen. */
    fun toNinaSettings(parsed: NinaLogParseResult, summary: OverheadRecommendation, zones: NightZoneResolver): List<StoredNinaSetting> {
        val windows = LinkedHashMap<Triple<String, LocalDate, String>, SettingWindow>()
        // The window key is setting, night and value, so a value change within one night opens a
        // new window.
        for (attempt in summary.centring.centrings.sortedBy { it.start }) {
            attempt.rotatorToleranceDeg?.let { noteSetting(windows, "rotator-tolerance", formatNumber(it), attempt.start) }
            attempt.centeringThresholdArcmin?.let { noteSetting(windows, "centering-tolerance", formatNumber(it), attempt.start) }
            attempt.solveExposureSec?.let { noteSetting(windows, "solve-exposure", formatNumber(it), attempt.start) }
        }
        for (process in parsed.processes) {
            // Processes without a version, or without any plate solve or CenterAndRotate span,
            // record no version.
            val version = process.ninaVersion ?: continue
            val firstSolve = (process.points.filterIsInstance<NinaPlateSolve>().map { it.at } +
                process.spans.filter { it.nodeClass == "CenterAndRotate" }.map { it.start })
                .minOrNull() ?: continue
            noteSetting(windows, "nina-version", version, firstSolve)
        }
        // The stored record takes the setting name, the value and the night from the key; sorting
        // compares the UTC texts as strings, then the setting name.
        return windows.map { (key, window) ->
            StoredNinaSetting(
                key.first,
                key.third,
                key.second.toString(),
                zones.toInstant(window.first).toString(),
                zones.toInstant(window.last).toString(),
                window.count,
            )
        }.sortedWith(compareBy<StoredNinaSetting> { it.firstAtUtc }.thenBy { it.setting })
    }

    private fun noteSetting(
        windows: LinkedHashMap<Triple<String, LocalDate, String>, SettingWindow>,
        name: String,
        value: String,
        at: LocalDateTime,
    ) {
        // Each sighting widens the window to cover it and raises its count by one.
        val key = Triple(name, NightDate.observingNight(at), value)
        val window = windows[key]
        if (window == null) {
            windows[key] = SettingWindow(at, at, 1)
        } else {
            if (at.isBefore(window.first)) window.first = at
            if (at.isAfter(window.last)) window.last = at
            window.count = window.count + 1
        }
    }

    /** The plain decimal form of [value] without trailing zeros. */
    fun formatNumber(value: Double): String = BigDecimal.valueOf(value).stripTrailingZeros().toPlainString()

    /** Copies plan files not copied before into the ledger's plan folder; returns how many were copied. */
    private fun copyNewPlanFiles(
        request: OverheadScanRequest,
        store: NinaLogState,
        zones: NightZoneResolver,
        nowInstant: Instant,
        records: MutableList<OverheadStoreRecord>,
        readErrors: MutableList<String>,
    ): Int {
        // Without a plan folder nothing is copied and no error is noted.
        val planFolder = request.planFolder?.takeIf { Files.isDirectory(it) } ?: return 0
        val target = OverheadLedger2.plansPath(request.configFile)
        val known = HashSet(store.planCopyIds)
        var copied = 0
        for (file in LogFileFinder.findPlanFiles(listOf(planFolder))) {
            try {
                // Copies are deduplicated by content hash, so a renamed file with the same bytes
                // is not copied again.
                val bytes = Files.readAllBytes(file)
                val hash = sha256Hex(bytes)
                if (hash in known) continue
                // The result is not used; a plan that makes this throw goes to the catch and is
                // retried next scan.
                TonightPlanParser.parseExposureCounts(String(bytes, Charsets.UTF_8))
                val modified = zones.localTime(Files.getLastModifiedTime(file).toInstant())
                // A plan whose target night cannot be found is skipped without a note.
                val night = TonightPlanParser.parseTargetDate(file.name, modified) ?: continue
                Files.createDirectories(target)
                var storedName = OverheadLedger2.copyKey(night, file.name)
                // A different plan of the same name is kept beside it under a hash-prefixed name.
                if (Files.exists(target.resolve(storedName))) {
                    // The prefix is the first 12 hex digits of the content hash.
                    storedName = OverheadLedger2.copyKey(night, hash.take(12) + "_" + file.name)
                }
                Files.write(target.resolve(storedName), bytes)
                // The copy is also written to the file journal.
                FileJournal.record(request.configFile, "copied", night, file.name, bytes)
                // Also keeps a second file with the same bytes in this scan from being copied
                // twice.
                known.add(hash)
                records.add(
                    StoredPlanCopy(hash, file.name, storedName, night.toString(), modified.toString(), nowInstant.toString()),
                )
                copied++
            } catch (e: Exception) {
                // Falls back to the exception class name when there is no message.
                val message = e.message ?: e::class.simpleName
                readErrors.add("Plan file ${file.name} was not copied ($message); the next scan tries again.")
            }
        }
        return copied
    }

    /** Lower-case hex SHA-256 of [bytes]. */
    fun sha256Hex(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    /** First and last time a setting value was seen on a night, and how often. */
    class SettingWindow(var first: LocalDateTime, var last: LocalDateTime, var count: Int)
}

/** The name the analysis screens give the scanner. */
typealias OverheadScanner = NightLogScanner
