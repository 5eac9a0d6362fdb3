package com.taldarix.nightfront.processing

import java.math.BigDecimal
import java.math.RoundingMode
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.attribute.BasicFileAttributes
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

/**
 * Library housekeeping helpers: the archive path rule
 * ([archiveDirectory]), plain-language group names
 * ([buildGroupLabel]), the a-priori master consistency check
 * ([checkMasterConsistency]), sibling collection ([collectRelatedFiles])
 * and master header facts ([readMasterFacts]).
 */
object LibraryFiles {
    /** Folder prefix per kind; the archive date folder is PREFIX +
     *  earliest-sub date. */
    val folderPrefixes: Map<FrameKind, String> = linkedMapOf(
        FrameKind.FLAT to "Flats_",
        FrameKind.DARK to "Darks_",
        FrameKind.DARKFLAT to "DarkFlats_",
        FrameKind.BIAS to "Bias_",
    )

    /** Time comparison tolerance for the consistency check. */
    val timeTolerance: Duration = Duration.ofSeconds(1)

    private val kindLabels =
        mapOf(
            FrameKind.BIAS to "BIAS",
            FrameKind.DARK to "DARK",
            FrameKind.DARKFLAT to "DARKFLAT",
        )

    /**
     * [path]/Archive/PREFIX+date/group label. Only bias, dark and
     * dark-flat groups archive; an absent date archives under
     * "undated".
     */
    fun archiveDirectory(
        path: Path,
        group: MasterGroup,
        zone: ZoneId,
    ): Path {
        // FLAT has no entry in kindLabels, so flat groups throw IllegalArgumentException here.
        require(group.kind in kindLabels) { "not an archived non-flat kind: ${group.kind}" }
        return path
            .resolve("Archive")
            .resolve(dateFolderName(group.kind, earliestSubDate(group, zone)))
            .resolve(buildGroupLabel(group))
    }

    /** Date folder name (PREFIX + date, "undated" when absent). */
    fun dateFolderName(
        kind: FrameKind,
        date: LocalDate?,
    ): String = folderPrefixes.getValue(kind) + (date?.toString() ?: "undated")

    /** Earliest DATE-OBS date of the group's subs, local date, or null.
     *  FrameRecord.dateObs is an epoch instant, hence
     *  CalibrationPlanner.sessionDate for the zone conversion. */
    fun earliestSubDate(
        group: MasterGroup,
        zone: ZoneId,
    ): LocalDate? = CalibrationPlanner.sessionDate(group.frames.mapNotNull { it.dateObs }.minOrNull(), zone)

    /** Plain-English lowercase kind word for notes and prompts. */
    fun kindLabelLower(kind: FrameKind): String =
        when (kind) {
            FrameKind.FLAT -> "flats"
            FrameKind.DARK -> "darks"
            FrameKind.DARKFLAT -> "dark flats"
            FrameKind.BIAS -> "biases"
            else -> "subs"
        }

    /** Plain-English title-case kind word for headings ("Darks"). */
    fun kindLabelTitle(kind: FrameKind): String =
        when (kind) {
            FrameKind.FLAT -> "Flats"
            FrameKind.DARK -> "Darks"
            FrameKind.DARKFLAT -> "Dark flats"
            FrameKind.BIAS -> "Bias"
            else -> "Subs"
        }

    /**
     * Plain-language group name: "KIND_GN_..._OS_..._15C" plus
     * "_300s" for non-bias (never for bias), the binning, and
     * "_RM<mode>" only when a readout mode exists. Absent elements
     * print "na".
     */
    fun buildGroupLabel(group: MasterGroup): String {
        val key = group.key
        val parts = mutableListOf<String>()
        // Throws for any kind without an entry in kindLabels, FLAT included.
        parts.add(kindLabels.getValue(group.kind))
        parts.add("GN_${key.gain?.toString() ?: "na"}")
        parts.add("OS_${key.offset?.toString() ?: "na"}")
        parts.add("${key.tempC?.toString() ?: "na"}C")
        if (group.kind != FrameKind.BIAS) parts.add("${formatFixed3(key.exposureSec) ?: "na"}s")
        parts.add(key.binning ?: "na")
        // Tag the readout mode only when the key has one, using the
        // first non-blank mode among the group's frames.
        if (key.readoutModeName != null) {
            // Only letters and digits survive, so "High Gain 2" becomes "RMHighGain2"; a name with
            // none of them adds no tag.
            group.frames.firstOrNull { !it.readoutModeName.isNullOrBlank() }?.readoutModeName
                ?.filter { it.isLetterOrDigit() }
                ?.takeIf { it.isNotEmpty() }
                ?.let { parts.add("RM$it") }
        }
        // With every key field null, a bias group reads "BIAS_GN_na_OS_na_naC_na".
        return parts.joinToString("_")
    }

    /** Exposure rendered with at most three decimals, trailing zeros
     *  stripped; null for absent or non-finite values. */
    private fun formatFixed3(value: Double?): String? =
        value?.takeUnless { it.isNaN() || it.isInfinite() }?.let {
            // toPlainString keeps 300.0 as "300" instead of "3E+2".
            BigDecimal(it).setScale(3, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString()
        }

    /** Stamps of a master file, gathered for one check. */
    data class MasterFileFacts(
        val path: Path,
        val headerRead: Boolean,
        val nfSubs: Int?,
        val earliestSub: Instant?,
        val created: Instant?,
        val modified: Instant?,
    )

    /**
     * A-priori consistency check for deleting the subs behind a
     * master (null = consistent, else a human-readable reason).
     */
    fun checkMasterConsistency(
        copies: List<FrameRecord>,
        facts: List<MasterFileFacts>,
    ): String? {
        if (copies.isEmpty() || facts.isEmpty()) return "its master was not found in the library"
        if (facts.any { !it.headerRead }) return "the master's header cannot be read"

        val nfSubs = facts.map { it.nfSubs }
        if (nfSubs.any { it == null }) return "the master does not state its sub count"
        val epochs = nfSubs.mapNotNull { it }.toSet()
        if (epochs.size > 1) return "the master's copies state different sub counts"
        /**
         * Exactly one count remains here, because facts is non-empty and no count is null.
         */
        val master = epochs.single()
        /**
         * The sub count must match exactly; 20 subs here against a stated 19 refuses.
         */
        if (copies.size != master) return "${copies.size} sub${if (copies.size == 1) "" else "s"} here, the master integrated $master"

        // Every sub must be dated and older than the master's earliest
        // file time; a missing DATE-OBS refuses as well.
        val stamps = facts.flatMap { listOf(it.created, it.modified) }
        if (stamps.any { it == null }) return "the master's file time cannot be read"
        /**
         * Earliest of every copy's creation and modification times, so one recently touched copy
         * is enough to make subs look newer.
         */
        val masterStamp = stamps.filterNotNull().min()
        /**
         * A sub stamped at exactly the master's earliest file time also refuses; every sub must be
         * strictly older.
         */
        if (copies.any { it.dateObs == null || it.dateObs >= masterStamp }) {
            return "some subs may be newer than the master"
        }

        // The earliest sub stated by the master must agree across its
        // copies and match the earliest sub here, within tolerance.
        if (facts.any { it.earliestSub == null }) return "the master does not state its earliest sub's time"
        val earliestStamps = facts.mapNotNull { it.earliestSub }
        /**
         * All copies' stated earliest subs must fall within one second of each other.
         */
        if (!withinTolerance(earliestStamps.min(), earliestStamps.max())) {
            return "the master's copies state different earliest subs"
        }
        /**
         * Safe to take the minimum: copies is non-empty and every copy has a DATE-OBS.
         */
        val earliestCarded = copies.mapNotNull { it.dateObs }.min()
        if (earliestStamps.any { !withinTolerance(it, earliestCarded) }) return "the earliest sub here is not the master's"
        return null
    }

    /** True when two instants agree within [timeTolerance]. */
    private fun withinTolerance(
        a: Instant,
        b: Instant,
    ): Boolean = Duration.between(a, b).abs() <= timeTolerance

    /**
     * [paths] plus the regular files in their folders that
     * [FrameType] recognises and whose case-folded stem equals one of
     * theirs. Direct children only.
     */
    fun collectRelatedFiles(paths: List<Path>): List<Path> {
        // Only the last extension is stripped ("a.b.fits" gives "a.b"). Case folding lets
        // "M31.FITS" and "m31.xisf" match.
        val stems = paths.mapTo(HashSet()) { CaseFolder.normalize(it.fileName.toString().stripExtension()) }
        val directories = paths.mapNotNull { it.parent }.distinct()
        val siblings =
            directories.flatMap { directory ->
                runCatching {
                    // A folder that cannot be listed contributes no siblings instead of failing
                    // the whole call.
                    Files.list(directory).use { stream ->
                        stream
                            .filter { isMatchingFile(stems, it) }
                            .toList()
                    }
                }.getOrDefault(emptyList())
            }
        // The first occurrence of each absolute, normalized path wins, so the given paths keep
        // their order ahead of the siblings.
        return (paths + siblings).distinctBy { it.toAbsolutePath().normalize() }
    }

    /**
     * Remove [path] only when it is a directory with no entries, is
     * not in [keep] and is not a Calibration folder. True when
     * removed.
     */
    fun deleteIfEmptyDir(
        path: Path,
        keep: Set<Path>,
    ): Boolean {
        val target = path.toAbsolutePath().normalize()
        // Both sides are normalized, so relative and absolute forms of a kept path both match.
        if (keep.any { it.toAbsolutePath().normalize() == target }) return false
        // Never remove a Calibration folder, case-insensitively.
        val name = target.fileName?.toString()
        if (name != null && CaseFolder.normalize(name) == CaseFolder.normalize("Calibration")) return false
        return runCatching {
            // Any I/O failure, including a missing path, also ends in false.
            if (!Files.isDirectory(target)) return@runCatching false
            val empty =
                Files.list(target).use { stream ->
                    stream.findFirst().isEmpty
                }
            if (empty) {
                // If an entry appears after the listing, delete throws and the result is false.
                Files.delete(target)
                true
            } else {
                false
            }
        }.getOrDefault(false)
    }

    /** Reads the facts the consistency check needs from a master file. */
    internal fun readMasterFacts(path: Path): MasterFileFacts {
        // Any result other than Ok leaves the header null, which marks headerRead false.
        val header = (ImageHeaderReader.readImage(path) as? HeaderResult.Ok)?.header
        val keywords = header?.keywords
        // Unreadable attributes leave both times null, which makes the consistency check refuse.
        val attrs = runCatching { Files.readAttributes(path, BasicFileAttributes::class.java) }.getOrNull()
        return MasterFileFacts(
            path = path,
            headerRead = keywords != null,
            nfSubs = keywords?.get("NFSUBS")?.trim()?.toIntOrNull(),
            earliestSub = header?.let { FrameProcessor.createRecord(path, it).dateObs },
            created = attrs?.creationTime()?.toInstant(),
            modified = attrs?.lastModifiedTime()?.toInstant(),
        )
    }

    private fun isMatchingFile(
        stems: Set<String>,
        path: Path,
    ): Boolean =
        Files.isRegularFile(path) &&
            FrameType.fromPath(path) != null &&
            CaseFolder.normalize(path.fileName.toString().stripExtension()) in stems

    /**
     * A name without a dot is returned whole.
     */
    private fun String.stripExtension(): String = substringBeforeLast('.', this)
}
