/*
 * Imports the night logs folder into the stored night log. It first compares the live settings
 * with the stored ones and records per-key edit change points. It then picks the log files that
 * are new, changed or incomplete, widens that set to whole nights, same-profile files and stored
 * files that overlap nights not yet captured, and groups them into one session. From that session
 * it derives samples, night summaries, setting sightings and file manifests, then copies new plan
 * files. Every record from these steps is collected into one list and appended in a single call,
 * and the store is reloaded only if something was added.
 */
package com.taldarix.nightfront.ninalog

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
 * Scans the NINA night logs folder, reads the files that are new, changed or not yet
 * complete into a session, and appends the resulting records to the [NightLog].
 */
object NightLogImporter {
    /** Local start time with four fractional digits, as used in sample keys. */
    private val TIMESTAMP_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSS")

    /**
     * All duplicate and "already stored" checks compare against the log loaded here, so records
     * added during this scan are only visible in the result after the reload near the end.
     */
    fun scan(request: OverheadScanRequest, instant: Instant = Instant.now()): OverheadScanResult {
        val log = OverheadLogStore.loadStore(request.configFile, request.imagingSystemId)
        // When the folder cannot be reached the method returns before anything else, so settings
        // edits are not recorded and plan files are not copied on that scan either.
        if (!Files.isDirectory(request.logsFolder)) {
            return OverheadScanResult(
                folderReachable = false,
                filesScanned = 0,
                filesRead = 0,
                samplesAdded = 0,
                nightsAdded = 0,
                nightsUpdated = 0,
                nightsDeferred = emptyList(),
                planFilesCopied = 0,
                changePointsAdded = 0,
                warnings = listOf(
                    "The night logs folder ${request.logsFolder} cannot be reached; " +
                        "nothing was read or stored.",
                ),
                log = log,
                scannedAtUtc = instant,
            )
        }
        // Shared by every step below and by copyNewPlanFiles, in the order records are produced;
        // nothing is written until the single append.
        val changes = mutableListOf<OverheadRecord>()
        val warnings = mutableListOf<String>()
        var changePointsAdded = 0
        val current = request.current
        val switches = request.switches
        // Settings are tracked only when both the current bounds and the switches are supplied.
        if (current != null && switches != null) {
            val live = StoredSettings.from(instant, current, switches)
            // Without an unsaved editor snapshot, confirmed is the live snapshot itself, so every
            // key whose live value differs from the stored one counts as an edit.
            val confirmed = request.unsaved?.let { StoredSettings.from(instant, it.current, it.switches) } ?: live
            val stored = log.settings
            // On the first run there is nothing to compare with, so the live snapshot is stored as
            // is and no change points are produced.
            if (stored == null) {
                changes.add(live)
            } else {
                val storedValues = stored.entries.toMap()
                val confirmedValues = confirmed.entries.toMap()
                // An edit is a live value that differs from the stored one and that the
                // editor snapshot agrees with.
                val edited = live.entries.filter { (key, value) ->
                    storedValues[key] != value && confirmedValues[key] == value
                }
                // If live values differ but the editor snapshot disagrees with all of them, the
                // stored settings stay untouched.
                if (edited.isNotEmpty()) {
                    for ((key, value) in edited) {
                        // One change point per edited key, holding the stored value (null when the
                        // key was not stored before) and the new value, stamped with the scan
                        // instant. Example: stored 2, live 3, editor 3 gives a point from 2 to 3.
                        changes.add(
                            StoredChangePoint(
                                UUID.randomUUID().toString(),
                                instant.toString(),
                                "config-edit",
                                key,
                                storedValues[key],
                                value,
                            ),
                        )
                        changePointsAdded++
                    }
                    // The advanced settings record is added after its change points and receives
                    // only the set of edited keys.
                    changes.add(stored.advancedTo(live, edited.map { it.first }.toSet(), instant))
                }
            }
        }

        val logFiles = PlanFileFinder.findPlanFiles(listOf(request.logsFolder))

        // Unreadable files are skipped silently; a later scan gets them.
        val fileState = logFiles.associateWith { file ->
            runCatching { Files.size(file) to Files.getLastModifiedTime(file).toMillis() }
                .getOrNull()
        }
        // Only files whose size and modification time could be read go on; the later getValue
        // calls with !! rely on this filter.
        val readable = logFiles.filter { fileState[it] != null }
        // A linked set keeps discovery order and absorbs the duplicates added by the widening
        // steps below.
        val toImport = LinkedHashSet(
            readable.filter { file ->
                val (size, modified) = fileState.getValue(file)!!
                val known = log.logFiles[file.name]
                // A file is read when its name is unknown, its size or modification time changed,
                // or its stored manifest says it was incomplete.
                known == null || known.sizeBytes != size || known.modifiedMillis != modified ||
                    !known.isComplete
            },
        )
        // Nights that have a readable file, taken from the file names; isCovered uses them to
        // decide whether a night can be stored yet.
        val readableNights = readable.mapNotNull { LogLocator.parseNightDate(it.name) }.toSet()
        // Every readable file of a night that is being read is read again.
        val importedNights = toImport.mapNotNull { LogLocator.parseNightDate(it.name) }.toSet()
        // Example: night D has files a and b and only a changed; b is added as well, so the night
        // is rebuilt from all its files.
        toImport += readable.filter { LogLocator.parseNightDate(it.name) in importedNights }
        addSameProfileFiles(toImport, readable)

        // Stored files whose nights overlap a not yet captured night that the session
        // reaches are read again, until no further file is pulled in.
        var group: SessionGroup? = null
        // Process id to the span of nights it covers; the value from the last loop pass is reused
        // for the file manifests.
        var processDates: Map<String, ClosedRange<LocalDate>> = emptyMap()
        // Each pass either breaks or adds at least one file from the finite readable list, so the
        // loop ends.
        while (toImport.isNotEmpty()) {
            val built = SessionGrouper.group(toImport.toList())
            group = built
            processDates = built.processes.mapNotNull { process ->
                dateRangeOf(process)?.let { process.processId to it }
            }.toMap()
            // Each range is expanded day by day, e.g. D..D+2 gives D, D+1 and D+2, and only nights
            // not already stored are kept.
            val uncapturedNights = processDates.values.flatMap { range ->
                generateSequence(range.start) { date ->
                    date.plusDays(1).takeIf { !it.isAfter(range.endInclusive) }
                }.toList()
            }.filter { it !in log.nightsByDate }.toSet()
            // Only files with a stored manifest and a night range can be pulled in here; unknown
            // files are already in toImport from the first selection.
            val extra = readable.filter { file ->
                file !in toImport &&
                    (log.logFiles[file.name]?.nightRange?.let { range -> uncapturedNights.any { it in range } } ?: false)
            }
            if (extra.isEmpty()) break
            toImport.addAll(extra)
            addSameProfileFiles(toImport, readable)
        }
        // Stays null only when no file needed reading, in which case no samples, nights, settings
        // or manifests are produced.
        val assembled: SessionGroup? = group
        val session: NightSession? = assembled?.let {
            // Frame bounds come from the current settings, then the unsaved ones, and default to
            // all zeros.
            val frameBounds = request.current ?: request.unsaved?.current ?: FrameBounds(0.0, 0.0, 0.0, 0.0)
            SequenceSummarizer.summarize(it, frameBounds)
        }

        // The file timestamps are naive local times, so "now" needs an offset: the
        // session's when there is one, else the last stored night's, else the
        // fallback zone's.
        val offset = if (assembled != null && session != null) {
            NightPlanBuilder.resolveUtcOffset(assembled, request.fallbackZone, session).first
        } else {
            // An unparseable stored offset falls back to the fallback zone's offset at the scan
            // instant.
            log.nights.lastOrNull()?.utcOffset?.let { stored ->
                runCatching { ZoneOffset.of(stored) }.getOrNull()
            } ?: request.fallbackZone.rules.getOffset(instant)
        }
        val localNow = LocalDateTime.ofInstant(instant, offset)
        // Records starting before this instant are dropped; a null boundary keeps everything.
        val boundary = log.discardBefore

        // Sorted, so deferred nights are reported in ascending order and each only once.
        val uncoveredNights = sortedSetOf<LocalDate>()
        var samplesAdded = 0
        var nightsAdded = 0
        var nightsUpdated = 0

        if (assembled != null && session != null) {
            // A copy of the stored keys, so a sample key repeated within this scan is also added
            // only once.
            val seenKeys = HashSet(log.sampleKeys)
            var samplesNonFiniteSkipped = 0
            for (measurement in session.measurements) {
                // Measurements of a night that cannot be stored yet are skipped and the night is
                // reported as deferred.
                if (!isCovered(readableNights, localNow, measurement.night)) {
                    uncoveredNights.add(measurement.night)
                    continue
                }
                val sample = toStoredSample(measurement, offset, request.imagingSystemId)
                if (sample == null) {
                    samplesNonFiniteSkipped++
                    continue
                }
                // The boundary is checked first, so a discarded sample never reserves its key.
                if (!isBeforeBoundary(boundary, sample.startedAt) && seenKeys.add(sample.sampleKey)) {
                    changes.add(sample)
                    samplesAdded++
                }
            }
            if (samplesNonFiniteSkipped > 0) {
                warnings.add("$samplesNonFiniteSkipped sample(s) with a non-finite duration were left out.")
            }

            val windows = TimeWindowSource(request.location, request.twilightType, offset)
            for (night in nightsFrom(assembled, windows, offset, request.imagingSystemId, instant)) {
                val date = night.nightDate
                if (!isCovered(readableNights, localNow, date)) {
                    uncoveredNights.add(date)
                    continue
                }
                // Nights before the boundary are skipped without being counted or deferred.
                if (isBeforeBoundary(boundary, night.startedAt)) continue
                val stored = log.nightsByDate[date]
                // A stored night is replaced only when NightLog.supersedes says so; otherwise
                // nothing is added for it.
                when {
                    stored == null -> {
                        changes.add(night)
                        nightsAdded++
                    }
                    NightLog.supersedes(night, stored) -> {
                        changes.add(night)
                        nightsUpdated++
                    }
                }
            }

            val seenSettingKeys = HashSet(log.settingKeys)
            for (setting in ninaSettingsFrom(assembled, session, offset)) {
                // The date is written by ninaSettingsFrom with LocalDate.toString, so it parses
                // back as an ISO date.
                val date = LocalDate.parse(setting.date)
                if (isCovered(readableNights, localNow, date)) {
                    // An unparseable first sighting becomes null, which isBeforeBoundary treats as
                    // not before, so the setting is kept.
                    val seenAt = runCatching { Instant.parse(setting.firstSeen) }.getOrNull()
                    if (!isBeforeBoundary(boundary, seenAt) && seenSettingKeys.add(setting.settingKey)) {
                        changes.add(setting)
                    }
                }
            }

            // If two processes list the same file name, the later process wins.
            val processByFile = HashMap<String, NinaProcessLog>()
            for (process in assembled.processes) {
                for (fileName in process.files) {
                    processByFile[fileName] = process
                }
            }
            for (file in toImport) {
                val (size, modified) = fileState.getValue(file)!!
                val process = processByFile[file.name]
                val range = process?.let { processDates[it.processId] }
                // A file counts as complete when it belongs to no dated process or the last night
                // of its process is covered. Otherwise its manifest is marked incomplete and the
                // file is read again on the next scan.
                val complete = range == null || isCovered(readableNights, localNow, range.endInclusive)
                val manifested = StoredLogFile(
                    file.name,
                    size,
                    modified,
                    range?.start?.toString(),
                    range?.endInclusive?.toString(),
                    complete,
                    process?.processId,
                )
                // A manifest is appended only when it differs, by !=, from the stored entry.
                if (log.logFiles[file.name] != manifested) changes.add(manifested)
            }
        }

        // Runs even when no log file was read; it adds its own records and warnings to the shared
        // lists.
        val planPassCopies = copyNewPlanFiles(request, log, offset, instant, changes, warnings)

        OverheadLogStore.appendRecords(request.configFile, changes)
        // The store is loaded again only when something was appended, so the returned log includes
        // the new records.
        val updatedLog = if (changes.isEmpty()) {
            log
        } else {
            OverheadLogStore.loadStore(request.configFile, request.imagingSystemId)
        }

        // filesRead counts every file read, including those pulled in by night, profile or
        // overlap.
        return OverheadScanResult(
            folderReachable = true,
            filesScanned = logFiles.size,
            filesRead = toImport.size,
            samplesAdded = samplesAdded,
            nightsAdded = nightsAdded,
            nightsUpdated = nightsUpdated,
            nightsDeferred = uncoveredNights.toList(),
            planFilesCopied = planPassCopies,
            changePointsAdded = changePointsAdded,
            warnings = warnings,
            log = updatedLog,
            scannedAtUtc = instant,
        )
    }

    /** The span of nights a process's measurements, ticks and events fall on, or null if it has none. */
    fun dateRangeOf(p: NinaProcessLog): ClosedRange<LocalDate>? {
        // Both ends of every measurement and the times of all ticks and events are taken into
        // account.
        val all = p.measurements.flatMap { listOf(it.start, it.end) } +
            p.ticks.map { it.time } +
            p.events.map { it.time }
        // An empty list gives null; once min exists, max also exists.
        val min = all.minOrNull() ?: return null
        val max = all.maxOrNull() ?: return null
        // The range runs from the night of the earliest time to the night of the latest.
        return DateFormats.nightOf(min)..DateFormats.nightOf(max)
    }

    /** The stored form of one measured sample; null when its duration is not finite. */
    fun toStoredSample(m: MeasuredOverhead, offset: ZoneOffset, instanceId: String?): StoredSample? {
        // NaN and infinite durations give null, which scan counts for its warning.
        if (!m.durationSec.isFinite()) return null
        val s = m.slew
        // The pattern keeps only four fractional digits, so two starts of the same kind less than
        // a tenth of a millisecond apart format the same.
        val local = m.start.format(TIMESTAMP_FORMAT)
        // The key holds only the kind id and the local start text, so it does not depend on the
        // offset or the imaging system.
        val key = "${m.kind.id}|$local"
        return StoredSample(
            kind = m.kind.id,
            sampleKey = key,
            nightDate = m.night.toString(),
            startLocal = local,
            startUtcInstant = m.start.toInstant(offset).toString(),
            durationSec = m.durationSec,
            imagingSystemId = instanceId,
            ninaVersion = m.ninaVersion,
            processId = m.processId,
            logFileName = m.logFile,
            cell = s?.cell?.name,
            separationDeg = s?.separationDeg?.takeIf { it.isFinite() },
            positionAngleDeltaDeg = s?.positionAngleDeltaDeg?.takeIf { it.isFinite() },
            target = s?.target,
            slewAttempts = s?.slewAttempts,
            solves = s?.solves,
            centerAttempts = s?.centerAttempts,
            runaway = s?.runaway?.map { it.name }?.sorted()?.takeIf { it.isNotEmpty() },
        )
    }

    /** One night summary per night touched by a non-simulator process of the session. */
    fun nightsFrom(
        group: SessionGroup,
        windows: NightWindowProvider,
        offset: ZoneOffset,
        instanceId: String?,
        instant: Instant,
    ): List<StoredNight> {
        // Processes flagged as simulator add no nights, exposure or light counts.
        val processes = group.processes.filter { ProcessFlag.SIMULATOR !in it.flags }
        val exposureSeconds = HashMap<LocalDate, Double>()
        val lightCounts = HashMap<LocalDate, Int>()
        val nights = sortedSetOf<LocalDate>()
        for (process in processes) {
            // Nights come from measurements, events and ticks; light frames only add exposure and
            // counts to nights found this way.
            process.measurements.forEach { nights.add(DateFormats.nightOf(it.start)) }
            process.events.forEach { nights.add(DateFormats.nightOf(it.time)) }
            process.ticks.forEach { nights.add(DateFormats.nightOf(it.time)) }
            for (frame in process.lightFrames) {
                val date = DateFormats.nightOf(frame.start)
                // A frame without an exposure adds 0 seconds but is still counted. Example: frames
                // of 300 s, 300 s and none give 600 s and 3 lights.
                exposureSeconds.merge(date, frame.exposure?.seconds ?: 0.0, Double::plus)
                lightCounts.merge(date, 1, Int::plus)
            }
        }
        return nights.map { date ->
            val window = windows.windowFor(date)
            // Without a computed window the night starts at 18:00 local.
            val start = window?.start ?: date.atTime(18, 0)
            val lights = lightCounts[date] ?: 0
            // The status is "imaged" when the night has at least one light frame, else "no-light";
            // non-finite dark hours are stored as null.
            StoredNight(
                date.toString(),
                if (lights > 0) "imaged" else "no-light",
                exposureSeconds[date] ?: 0.0,
                lights,
                window?.darkHours?.takeIf { it.isFinite() },
                start.toInstant(offset).toString(),
                offset.id,
                instanceId,
                instant.toString(),
            )
        }
    }

    /** Setting values seen per night, with the first and last sighting and their count. */
    fun ninaSettingsFrom(group: SessionGroup, session: NightSession, offset: ZoneOffset): List<StoredNinaSetting> {
        val ranges = LinkedHashMap<Triple<String, LocalDate, String>, TimeRangeCounter>()
        // Entries are processed in time order. Each non-null tolerance or exposure value is one
        // sighting.
        for (entry in session.settingsTrace.entries.sortedBy { it.time }) {
            // The key is name, night and value, so a value that changes during a night produces a
            // separate entry for each value.
            entry.rotatorTolerance?.let { recordSighting(ranges, "rotator-tolerance", formatNumber(it), entry.time) }
            entry.centeringTolerance?.let { recordSighting(ranges, "centering-tolerance", formatNumber(it), entry.time) }
            entry.solveExposure?.let { recordSighting(ranges, "solve-exposure", formatNumber(it), entry.time) }
        }
        for (process in group.processLogs) {
            // Processes without a known version or without any solve or centering measurement
            // record no version sighting.
            val version = process.ninaVersion ?: continue
            // The NINA version is dated by the process's first plate solve or centering.
            val firstSolve = process.measurements
                .filter { it.isSolve || it.itemName == "CenterAndRotate" }
                .minOfOrNull { it.start } ?: continue
            recordSighting(ranges, "nina-version", version, firstSolve)
        }
        // The result is ordered by the first sighting text, then by name.
        return ranges.map { (key, range) ->
            StoredNinaSetting(
                key.first,
                key.third,
                key.second.toString(),
                range.firstSeen.toInstant(offset).toString(),
                range.lastSeen.toInstant(offset).toString(),
                range.count,
            )
        }.sortedWith(compareBy<StoredNinaSetting> { it.firstSeen }.thenBy { it.name })
    }

    /**
     * Gives the shortest plain decimal form, e.g. 0.50 becomes "0.5" and 10.0 becomes "10", not
     * "1E+1".
     */
    fun formatNumber(value: Double): String = BigDecimal.valueOf(value).stripTrailingZeros().toPlainString()

    /** Copies plan files not seen before into the store's plan folder; returns how many were copied. */
    private fun copyNewPlanFiles(
        request: OverheadScanRequest,
        log: NightLog,
        offset: ZoneOffset,
        instant: Instant,
        changes: MutableList<OverheadRecord>,
        warnings: MutableList<String>,
    ): Int {
        // A missing or non-directory plans folder copies nothing.
        val plansFolder = request.plansFolder?.takeIf { Files.isDirectory(it) } ?: return 0
        val copyFolder = OverheadLogStore.planCopyFolder(request.configFile)
        // Content hashes deduplicate the copies; hashes copied during this scan are added too, so
        // identical files are copied once.
        val knownHashes = HashSet(log.planHashes)
        var copied = 0
        for (file in PlanFileFinder.findPlanCopySources(listOf(plansFolder))) {
            try {
                val bytes = Files.readAllBytes(file)
                val hash = sha256Hex(bytes)
                if (hash in knownHashes) continue
                // The parse result is unused. A parse failure goes to the catch, so that file is
                // not copied and a warning is added on every scan.
                PlanParser.parse(String(bytes, Charsets.UTF_8))
                val modified = LocalDateTime.ofInstant(Files.getLastModifiedTime(file).toInstant(), offset)
                // Files whose night cannot be determined are skipped without a warning or record,
                // and are tried again on later scans.
                val date = PlanParser.planNight(file.name, modified) ?: continue
                Files.createDirectories(copyFolder)
                var copyName = OverheadLogStore.planCopyName(date, file.name)
                // On a name clash the copy name gets the first 12 hex characters of the hash as a
                // prefix.
                if (Files.exists(copyFolder.resolve(copyName))) {
                    copyName = OverheadLogStore.planCopyName(date, hash.take(12) + "_" + file.name)
                }
                // Files.write with no options creates or truncates the target.
                Files.write(copyFolder.resolve(copyName), bytes)
                knownHashes.add(hash)
                // The record is added only after the bytes are written, so a failed write leaves
                // no record.
                changes.add(
                    StoredPlanCopy(hash, file.name, copyName, date.toString(), modified.toString(), instant.toString()),
                )
                copied++
            } catch (e: Exception) {
                // Exceptions without a message are reported by their class name.
                val message = e.message ?: e::class.simpleName
                warnings.add("Plan file ${file.name} was not copied ($message); the next scan tries again.")
            }
        }
        return copied
    }

    /**
     * A SHA-256 digest of 32 bytes gives 64 lowercase hex characters.
     */
    fun sha256Hex(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    /** Adds every readable file that shares a profile with a file already in [files]. */
    private fun addSameProfileFiles(files: LinkedHashSet<Path>, readable: List<Path>) {
        // Files without a profile key add no profile, and because nulls are left out of the set,
        // they never match below.
        val profiles = files.mapNotNull { LogProfiles.profileKey(it.name) }.toSet()
        readable.filter { LogProfiles.profileKey(it.name) in profiles }.forEach { files.add(it) }
    }

    /** A night counts once it has a readable log or once noon of the following day has passed. */
    private fun isCovered(readableNights: Set<LocalDate>, localNow: LocalDateTime, date: LocalDate): Boolean =
        readableNights.contains(date) || !localNow.isBefore(date.plusDays(1).atTime(12, 0))

    /**
     * A missing boundary or time never counts as before, so such records are kept.
     */
    private fun isBeforeBoundary(boundary: Instant?, time: Instant?): Boolean =
        boundary != null && time != null && time.isBefore(boundary)

    private fun recordSighting(
        ranges: LinkedHashMap<Triple<String, LocalDate, String>, TimeRangeCounter>,
        name: String,
        value: String,
        time: LocalDateTime,
    ) {
        // One counter per name, night and value. Version sightings come after the sorted trace
        // entries, so the first and last sighting can still move.
        val key = Triple(name, DateFormats.nightOf(time), value)
        val range = ranges[key]
        if (range == null) {
            ranges[key] = TimeRangeCounter(time, time, 1)
        } else {
            if (time.isBefore(range.firstSeen)) range.firstSeen = time
            if (time.isAfter(range.lastSeen)) range.lastSeen = time
            range.count++
        }
    }

    /**
     * A mutable first and last sighting and their count, changed in place by recordSighting.
     */
    class TimeRangeCounter(var firstSeen: LocalDateTime, var lastSeen: LocalDateTime, var count: Int)
}
