package com.taldarix.nightfront.processing

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * Writes and reads the calibrated-form ledger kept in an output directory, and
 * orders frame files by the local time stamp at the start of their names.
 */
internal object CalibratedFormLedger {

    private val prettyJson = Json { prettyPrint = true }
    /**
     * ignoreUnknownKeys lets a ledger with extra fields still load. Together with the defaults in
     * Ledger, a ledger lacking the later fields also loads.
     */
    private val lenientJson = Json { isLenient = true; ignoreUnknownKeys = true }
    private val stampFormat = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss")

    /**
     * Writes the ledger for [forms] into [outputDirectory] through a temporary
     * file. Returns null on success or when there is nothing to record, else a
     * message describing the failure.
     */
    fun writeLedger(
        outputDirectory: Path,
        forms: Map<Path, FrameForm>,
        dateObs: Map<Path, Long>,
        masters: Map<Path, RecordedMasters>,
        calibratedAt: Instant?,
        resample: Map<Path, Int>,
    ): String? {
        // With no forms nothing is written, and any ledger already on disk stays as it was.
        if (forms.isEmpty()) return null
        return try {
            Files.createDirectories(outputDirectory)
            val document = Ledger(
                version = 1,
                forms = forms.mapKeys { it.key.toString() }
                    .mapValues { it.value.id },
                dateObs = dateObs.mapKeys { it.key.toString() },
                masters = masters
                    .filterKeys { it in forms }
                    .mapKeys { it.key.toString() },
                calibratedAtUtc = calibratedAt?.toString(),
                resample = resample.filterKeys { it in forms }
                    .mapKeys { it.key.toString() },
            )
            val json = prettyJson.encodeToString(Ledger.serializer(), document)
            // The temporary file sits in the same directory, so the move is a rename on one file
            // system. Readers then see either the old ledger or the whole new one.
            val tmp = outputDirectory.resolve("calibrated-form.json.tmp")
            Files.writeString(tmp, json)
            val target = outputDirectory.resolve("calibrated-form.json")
            try {
                Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
            } catch (e: Throwable) {
                // Fall back to a plain replace where an atomic move is not possible.
                Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING)
            }
            null
        } catch (t: Throwable) {
            "${outputDirectory.fileName}: the calibrated-form ledger was not written — ${t.message ?: t::class.simpleName}; " +
                "this run's frames will be calibrated again next time"
        }
    }

    /**
     * Reads the ledger in [directory]. A missing, unreadable or other-version
     * ledger yields empty maps; entries whose key is not a valid path are skipped.
     */
    fun loadLedger(directory: Path): Recorded {
        val path = directory.resolve("calibrated-form.json")
        if (!Files.exists(path)) return Recorded(emptyMap(), emptyMap())
        val document = runCatching {
            lenientJson.decodeFromString(Ledger.serializer(), Files.readString(path))
        }.getOrNull() ?: return Recorded(emptyMap(), emptyMap())
        // A ledger of another version is treated as if none existed, so every frame is calibrated
        // again.
        if (document.version != 1) return Recorded(emptyMap(), emptyMap())
        return Recorded(
            forms = document.forms.mapNotNull { (key, value) ->
                runCatching { Path.of(key) }.getOrNull()?.let { it to FrameForm.fromId(value) }
            }.toMap(),
            dateObs = document.dateObs.mapNotNull { (key, value) ->
                runCatching { Path.of(key) }.getOrNull()?.let { it to value }
            }.toMap(),
            masters = document.masters.mapNotNull { (key, value) ->
                runCatching { Path.of(key) }.getOrNull()?.let { it to value }
            }.toMap(),
            calibratedAt = document.calibratedAtUtc
                ?.let { runCatching { Instant.parse(it) }.getOrNull() },
            resample = document.resample.mapNotNull { (key, value) ->
                runCatching { Path.of(key) }.getOrNull()?.let { it to value }
            }.toMap(),
        )
    }

    /**
     * The directory's subdirectories sorted by file name, an empty list when
     * [directory] is not a directory, or null when the listing failed.
     */
    fun listSubdirectories(directory: Path): List<Path>? {
        if (!Files.isDirectory(directory)) return emptyList()
        return runCatching {
            // use closes the directory stream even when filtering throws.
            Files.list(directory).use { entries ->
                entries.filter { Files.isDirectory(it) }.toList()
            }
        }.getOrNull()?.sortedBy { it.fileName.toString() }
    }

    /**
     * Files ordered by the instant parsed from the time stamp that starts
     * their names. Files without such a stamp sort after dated ones; ties break
     * on file name.
     *
     * [dateOf] supplies a known instant per file, used only to choose between
     * the two offsets of a local time that occurs twice.
     */
    fun sortByObservationTime(
        paths: Collection<Path>,
        dateOf: (Path) -> Instant? = { null },
        zone: ZoneId = ZoneId.systemDefault(),
    ): List<Path> = paths.map { it to parseFrameTime(it.fileName.toString(), dateOf(it), zone) }
        .sortedWith(
            compareBy<Pair<Path, Instant?>>({ it.second == null }, { it.second })
                .thenBy { it.first.fileName.toString() },
        )
        .map { it.first }

    /**
     * Parses the local `yyyyMMdd-HHmmss` stamp at the start of [name]. When that
     * local time has two valid offsets, picks the latest candidate not after
     * [instant], or the earliest candidate when none fits.
     */
    private fun parseFrameTime(name: String, instant: Instant?, zone: ZoneId): Instant? {
        // The pattern is 15 characters long. Shorter names or names with non-digits fail to parse
        // and count as undated.
        val local = runCatching { LocalDateTime.parse(name.take(15), stampFormat) }.getOrNull()
            ?: return null
        val offsets = zone.rules.getValidOffsets(local)
        // One offset is the usual case. With none (a local time skipped by a forward shift),
        // atZone moves the time later by the length of the gap.
        if (offsets.size != 2) return local.atZone(zone).toInstant()
        val candidates = offsets.map { local.toInstant(it) }.sorted()
        // Without a known instant no candidate matches, so the earlier offset wins. With a known
        // instant after both candidates (e.g. 01:30 local on the night clocks go back, seen at a
        // time past both readings), the later reading is taken.
        return candidates.lastOrNull { instant != null && !it.isAfter(instant) }
            ?: candidates.first()
    }

    /** What a single calibrated-form ledger restored. */
    data class Recorded(
        val forms: Map<Path, FrameForm>,
        val dateObs: Map<Path, Long>,
        val masters: Map<Path, RecordedMasters> = emptyMap(),
        val calibratedAt: Instant? = null,
        /** Per-file resample value. */
        val resample: Map<Path, Int> = emptyMap(),
    )

    @Serializable
    private data class Ledger(
        val version: Int,
        val forms: Map<String, String>,
        val dateObs: Map<String, Long> = emptyMap(),
        val masters: Map<String, RecordedMasters> = emptyMap(),
        /** The calibration instant, as written by [Instant.toString]. */
        val calibratedAtUtc: String? = null,
        /** Per-file resample value. */
        val resample: Map<String, Int> = emptyMap(),
    )
}
