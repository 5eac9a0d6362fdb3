package com.taldarix.nightfront.processing

import java.io.File
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.time.Instant
import java.util.IdentityHashMap
import kotlin.io.path.invariantSeparatorsPathString

/**
 * Checks what one transit's photometry run in PixInsight can do, and what it
 * has done there since.
 */
object TransitAudit {

    /** Cosmetic correction with every check switched off. */
    val cosmeticCorrectionOff: CosmeticCorrectionSettings = CosmeticCorrectionSettings(
        builtInHotEnabled = false,
        builtInColdEnabled = false,
        ccHotAutoEnabled = false,
        ccColdAutoEnabled = false,
        defectMapPath = null,
    )

    /** Where the photometry output sits under the transit folder. */
    fun photometryDir(l: ImageGrouping.Light): Path = l.folder.resolve("photometry")
    fun mastersDir(l: ImageGrouping.Light): Path = photometryDir(l).resolve("masters")
    fun calibratedDir(l: ImageGrouping.Light): Path = photometryDir(l).resolve("calibrated")
    fun detectionDir(l: ImageGrouping.Light): Path = photometryDir(l).resolve("detection")
    fun apDir(l: ImageGrouping.Light): Path = photometryDir(l).resolve("ap")
    fun pressedMarker(l: ImageGrouping.Light): Path = photometryDir(l).resolve(".nightfront-photometry-pressed")
    fun startedMarker(l: ImageGrouping.Light): Path =
        photometryDir(l).resolve(".nightfront-photometry-started")

    /**
     * @param exists existence test used for the files this run would write.
     */
    fun audit(
        fitsSet: ImageGrouping.FitsSet,
        /** Whether a light's header states a site. */
        siteStated: (FrameHeader) -> Boolean = ::siteStated,
        /** Reads the record. */
        readRecord: (Path) -> TransitPhotometryRecord.LoadResult = TransitPhotometryRecord.Companion::load,
        /** Whether a folder is a junction or link. */
        isLinkedFolder: (Path) -> Boolean = ImageGrouping::isLinkedFolder,
        exists: (Path) -> Boolean = { Files.exists(it, LinkOption.NOFOLLOW_LINKS) },
        /** Size of a record input path. */
        sizeOf: (Path) -> Long? = TransitFitsManifest.Companion::sizeOrNull,
        /** mtime of a record input path. */
        mtimeOf: (Path) -> Long? = TransitFitsManifest.Companion::mtimeOrNull,
        /** The aperture photometry state measured from the CSVs in the ap folder. */
        apState: (Path, Set<String>, Long?) -> ApState = ::apState,
        /** A fingerprint of the CSVs in the ap folder. */
        apStamp: (Path) -> String? = ::apStamp,
    ): AuditReport {
        val light = fitsSet.transit
        val s = light.folderName
        val path = photometryDir(light)
        val lights = fitsSet.lights

        val messages = mutableListOf<String>()
        messages += fitsSet.choiceRefusals

        // The photometry folders must be real folders, not junctions or links.
        val candidates = listOf(path, mastersDir(light), calibratedDir(light), detectionDir(light))
        // Only the first linked folder is reported.
        candidates.firstOrNull { isLinkedFolder(it) }?.let { linked ->
            messages += ("${light.folder.relativize(linked)} in $s is a junction or link " +
                    "— make it a real folder")
        }

        if (FrameKind.LIGHT in fitsSet.unreadKinds) {
            messages += "some lights in $s were not read (online-only or unreadable)"
        }
        if (FrameKind.FLAT in fitsSet.unreadKinds) {
            messages += "some flats were not read (online-only or unreadable)"
        }
        val anyPrimary = fitsSet.choices.any { it.primary != null }
        if (FrameKind.DARK in fitsSet.held) {
            messages += "the darks were not read in full " +
                    "(the library or Transits\\ could not be read)"
        }
        if (FrameKind.BIAS in fitsSet.held && anyPrimary) {
            messages += "the biases were not read in full " +
                    "(the library or Transits\\ could not be read)"
        }
        if (anyPrimary) messages += fitsSet.biasRefusals

        noKeyword(lights.filter { it.dateObs == null }, "DATE-OBS")?.let { messages += it }
        noKeyword(lights.filter { it.exposureSec == null }, "EXPTIME")?.let { messages += it }
        // The site is checked only for lights with DATE-OBS, so a light lacking it gets one
        // message here, not two.
        noKeyword(lights.filter {
            it.dateObs != null && !siteStated(it)
        }, "the site (SITELAT/SITELONG or Observation:Location)")?.let { messages += it }

        // Every Bayer pattern in the lights must be one PixInsight's Debayer offers.
        lights.mapNotNull { it.bayerPattern }.distinct()
            .firstOrNull { PixInsightScriptWriter.bayerPatternConstant(it) == null }?.let { bad ->
                messages += "PixInsight cannot demosaic the Bayer pattern $bad " +
                        "(it offers RGGB, BGGR, GBRG, GRBG, GRGB, GBGR, RGBG, BGRG)"
            }

        // Two lights that would write the same calibrated file.
        val calibDir = calibratedDir(light)
        // Names are compared lower-cased, so lights whose outputs differ only in case are reported
        // as a clash.
        val byName = lights.groupBy {
            PixInsightScriptWriter.xisfOutputPath(calibDir, it.path).fileName.toString().lowercase()
        }
        // Only the first clashing group is reported.
        byName.values.firstOrNull { it.size > 1 }?.let { clash ->
            messages += "${clash.size} lights would all be " +
                    "${clash.first().path.fileName.toString().substringBeforeLast('.')}_c — rename one"
        }

        // An unreadable record leaves record null. The stale checks below are then skipped and the
        // ap state is NONE.
        val record = when (val loaded = readRecord(path)) {
            is TransitPhotometryRecord.LoadResult.Ok -> loaded.record
            is TransitPhotometryRecord.LoadResult.Unreadable -> {
                messages += ("$s${File.separator}photometry${File.separator}.nightfront-photometry.json cannot be " +
                        "read (${loaded.reason}) — repair it or move photometry aside")
                null
            }
        }

        /*
         * Masters are named on first use — biases, then darks, then flats —
         * each name unique within the masters folder.
         */
        val mapMasters = IdentityHashMap<MasterGroup, Path>()
        val pending = mutableListOf<PendingCopy>()
        val names = HashSet<String>()
        val mastersPath = mastersDir(light)
        fun assignNames(
            kind: FrameKind, groups: List<MasterGroup>,
            source: (MasterGroup) -> Path?
        ) {
            // The map compares groups by identity, so a group shared by several choices gets one
            // name and one copy. The order of the calls below decides which group gets the plain
            // proposed name.
            for (g in groups) if (g !in mapMasters) {
                val out = uniqueName(names, mastersPath, g)
                mapMasters[g] = out
                pending += PendingCopy(kind, g, out, source(g))
            }
        }
        // Biases are named only for choices that have a flat, matching the bias messages, which
        // count only when some choice has one.
        assignNames(FrameKind.BIAS,
            fitsSet.choices.filter { it.primary != null }.mapNotNull { it.bias }) { null }
        assignNames(FrameKind.DARK, fitsSet.choices.mapNotNull { it.secondary }) { null }
        // A flat's source is the masters path already given to its bias, so biases must be named
        // before flats or this lookup gives null.
        assignNames(FrameKind.FLAT, fitsSet.choices.mapNotNull { it.primary }) { g ->
            fitsSet.choices.firstOrNull { it.primary === g }?.bias?.let { mapMasters[it] }
        }

        val jobs = mutableListOf<CalibrationJob>()
        // Only bases with both a dark and a flat get jobs, so the getValue calls below always find
        // a name.
        for (basis in fitsSet.choices.filter { it.secondary != null && it.primary != null }) {
            // One job per Bayer pattern within each calibration basis.
            jobs += basis.frames.groupBy { it.bayerPattern }.entries.sortedBy { it.key.orEmpty() }
                .map { (type, group) ->
                    CalibrationJob(
                        group.sortedWith(compareBy({ it.dateObs }, { it.path.toString() }))
                            .map { it.path },
                        null,
                        mapMasters.getValue(basis.secondary!!),
                        mapMasters.getValue(basis.primary!!),
                        null,
                        type,
                        type != null,
                        null,
                        basis.settings.folderName,
                    )
                }
        }
        val merged = PixInsightScriptWriter.mergeJobs(jobs)

        // A name this run would write over a file it did not write is reported.
        if (record != null) {
            val pendingPaths = pending.map { it.output }
            val stale = pendingPaths
                .filter { exists(it) && !record.isUpToDate(path, it, sizeOf, mtimeOf) }
            if (stale.isNotEmpty()) messages += ("${stale.size} file${if (stale.size == 1) "" else "s"} in " +
                    "photometry\\masters NightFront did not write (or changed since) " +
                    "${if (stale.size == 1) "has a name" else "have names"} this transit needs — " +
                    "move ${if (stale.size == 1) "it" else "them"} aside; e.g. ${stale.first().fileName}")
            val calibPaths = lights.map { PixInsightScriptWriter.xisfOutputPath(calibDir, it.path) }
            val staleCalib = calibPaths
                .filter { exists(it) && !record.isUpToDate(path, it, sizeOf, mtimeOf) }
            // The same test over the calibrated file names.
            if (staleCalib.isNotEmpty()) messages += ("${staleCalib.size} file${if (staleCalib.size == 1) "" else "s"} in " +
                    "photometry\\calibrated NightFront did not write (or changed since) " +
                    "${if (staleCalib.size == 1) "has a name" else "have names"} this transit needs — " +
                    "move ${if (staleCalib.size == 1) "it" else "them"} aside; e.g. ${staleCalib.first().fileName}")
        }

        // Aperture photometry's state, measured over the calibrated names the record holds.
        val entries = record?.files.orEmpty()
        val calibratedNames = entries.filter { it.role == "calibrated" }
            .map { it.path.substringAfterLast('/') }
            .toCollection(java.util.LinkedHashSet())
        // With no calibrated names the ap folder is not read.
        val stateOfAp = if (calibratedNames.isEmpty()) ApState.NONE
            else apState(apDir(light), calibratedNames, mtimeOf(pressedMarker(light)))

        // distinct() drops repeated refusal texts.
        return AuditReport(light, lights, pending, merged, messages.distinct(), record,
            stateOfAp, apStamp(apDir(light)))
    }

    private fun noKeyword(list: List<FrameHeader>, key: String): String? =
        if (list.isEmpty()) null else "${list.size} light${if (list.size == 1) " has" else "s have"} " +
                "no $key — e.g. ${list.first().path.fileName}"

    /**
     * Whether a light states its site: in its header, or for an XISF file in
     * its Observation:Location properties.
     */
    fun siteStated(header: FrameHeader): Boolean {
        val site = header.conditions
        if (site?.siteLatDeg != null && site.siteLongDeg != null) return true
        // Only XISF files are read further; any other file without both header coordinates fails.
        if (!header.path.fileName.toString().endsWith(".xisf", ignoreCase = true)) return false
        // A failed XISF read counts as no site.
        val properties = runCatching { (XisfReader.readFile(header.path) as? HeaderResult.Ok)?.header?.properties }.getOrNull()
            ?: return false
        return parseDouble(properties, "Observation:Location:Latitude") != null &&
                parseDouble(properties, "Observation:Location:Longitude") != null
    }

    /**
     * The frame with the smallest positive finite measure, or the middle frame
     * when none has one; null for no frames.
     */
    fun referenceFrame(frames: List<Path>, measure: (Path) -> Double?): Path? {
        if (frames.isEmpty()) return null
        val measured = frames.mapNotNull { frame ->
            measure(frame)?.takeIf { it.isFinite() && it > 0.0 }?.let { frame to it }
        }
        // Ties go to the earlier frame. For measures [null, 2.1, -1, 1.8] the fourth frame wins.
        if (measured.isNotEmpty()) return measured.minBy { it.second }.first
        // With no usable measure, 4 frames give index 2 and 5 frames give index 2.
        return frames[frames.size / 2]
    }

    /**
     * A fingerprint of the CSVs in [path]: each file's name, size and mtime,
     * sorted and joined; null when the folder is missing or cannot be listed.
     */
    fun apStamp(path: Path): String? {
        // A linked ap folder gives null, like a missing one.
        if (!Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS)) return null
        return runCatching {
            Files.list(path).use { stream ->
                stream.filter { Files.isRegularFile(it, LinkOption.NOFOLLOW_LINKS) }
                    .filter { it.fileName.toString().endsWith(".csv", ignoreCase = true) }
                    .toList()
                    .map { "${it.fileName}:${TransitFitsManifest.sizeOrNull(it)}:" +
                            "${TransitFitsManifest.mtimeOrNull(it)}" }
            }.sorted().joinToString("|")
        }.getOrNull()
    }

    /** Aperture photometry's phases. */
    enum class ApState { NONE, INCOMPLETE, ERRORS, COMPLETE }

    /**
     * The state the aperture photometry CSVs in [path] show for the image
     * names in [set], counting only sets whose files are all newer than [mtime].
     *
     *  - COMPLETE: a set whose images list names every one of [set] with an
     *    empty Error.
     *  - ERRORS: nothing complete, but a fresh errors file holding rows other
     *    than timestamped error messages.
     *  - INCOMPLETE: anything else present.
     *  - NONE: no folder, or no CSV in it.
     */
    fun apState(path: Path, set: Set<String>, mtime: Long?): ApState {
        if (!Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS)) return ApState.NONE
        val listing = runCatching {
            Files.list(path).use { stream ->
                stream.filter { Files.isRegularFile(it, LinkOption.NOFOLLOW_LINKS) }
                    .map { it.fileName.toString() }
                    .filter { it.endsWith(".csv", ignoreCase = true) }
                    .toList()
            }
        }.getOrElse { return ApState.INCOMPLETE }
        // A set is a stem with -images, -header and -data CSVs, matched ignoring case:
        // "run1-images.csv" gives stem "run1".
        val sets = listing
            .filter { it.endsWith("-images.csv", ignoreCase = true) }
            .map { it.dropLast("-images.csv".length) }
            .filter { name ->
                findCsv(listing, path, name, "-header.csv") != null &&
                    findCsv(listing, path, name, "-data.csv") != null
            }
        if (sets.isEmpty()) {
            return if (listing.isEmpty()) ApState.NONE else ApState.INCOMPLETE
        }
        // Without the pressed marker's mtime, no set can be judged fresh.
        if (mtime == null) return ApState.INCOMPLETE
        var sawErrors = false
        for (name in sets.sorted()) {
            val imagesPath = findCsv(listing, path, name, "-images.csv")
                ?: continue
            val members = listOfNotNull(
                findCsv(listing, path, name, "-header.csv"),
                imagesPath,
                findCsv(listing, path, name, "-data.csv"),
            )
            // A set with a member not newer than the marker does not count.
            if (members.any { (TransitFitsManifest.mtimeOrNull(it)
                    ?: Long.MIN_VALUE) <= mtime }) continue
            val tableMtime = TransitFitsManifest.mtimeOrNull(imagesPath)
                ?: continue
            // An errors file older than the images list is ignored.
            val errorsPath = findCsv(listing, path, name, "-errors.csv")
                ?.takeIf {
                    val t = TransitFitsManifest.mtimeOrNull(it) ?: Long.MIN_VALUE
                    t >= tableMtime
                }
            if (errorsPath != null) {
                val errorRows = readCsvRows(errorsPath) ?: continue
                // Rows that are only timestamped messages do not block; the set is still checked
                // for completeness below.
                if (csvErrorRows(errorRows).otherRows > 0) {
                    sawErrors = true
                    // Any other error row keeps this set from counting as complete, even if its
                    // images list covers every name.
                    continue
                }
            }
            val rows = readCsvRows(imagesPath) ?: continue
            val header = rows.firstOrNull() ?: continue
            val path0 = header.indexOfFirst {
                // A set whose images list has no Path column is skipped.
                it.trim().equals("Path", ignoreCase = true) }.takeIf { it >= 0 } ?: continue
            val errorCol = header.indexOfFirst {
                it.trim().equals("Error", ignoreCase = true) }
            // File names, lower-cased, of the rows measured without an error.
            val seen = rows.drop(1).mapNotNull { r ->
                val p = r.getOrNull(path0)?.trim().orEmpty()
                if (p.isEmpty()) return@mapNotNull null
                // Without an Error column, every row with a path counts as measured.
                val error = if (errorCol < 0) ""
                    else r.getOrNull(errorCol)?.trim().orEmpty()
                // Backslashes become slashes before the file name is taken, so
                // "C:\x\Light_001_c.xisf" and "x/light_001_c.xisf" both give "light_001_c.xisf".
                if (error.isEmpty()) p.replace('\\', '/').substringAfterLast('/').lowercase()
                else null
            }.toSet()
            // The first set in sorted order that covers every name wins; case is ignored on both
            // sides.
            if (set.all { it.lowercase() in seen }) return ApState.COMPLETE
        }
        return if (sawErrors) ApState.ERRORS else ApState.INCOMPLETE
    }

    class CsvErrorRows(val catalog: List<String>, val otherRows: Int)

    /**
     * Splits the rows of an errors CSV into the error messages of rows with an
     * empty Image, a parseable Time and a non-empty Error, and a count of all
     * other rows.
     */
    fun csvErrorRows(rows: List<List<String>>): CsvErrorRows {
        val header = rows.firstOrNull() ?: return CsvErrorRows(emptyList(), 0)
        val error = columnIndex(header, "Error")
        /**
         * Without an Error column every row, the header included, counts as other, so such a file
         * always blocks.
         */
        if (error < 0) return CsvErrorRows(emptyList(), rows.size)
        val image = columnIndex(header, "Image")
        val time = columnIndex(header, "Time")
        val fallRows = mutableListOf<String>()
        var other = 0
        for (r in rows.drop(1)) {
            val text = r.getOrNull(error)?.trim().orEmpty()
            // Without an Image column img is null, so no row can enter the catalog.
            val img = if (image >= 0) r.getOrNull(image)?.trim() else null
            val write = text.isNotEmpty() && img == ""
                    && time >= 0 && run {
                val text2 = r.getOrNull(time)?.trim().orEmpty()
                // Time must be text Instant.parse accepts; any other value makes the row count as
                // other.
                runCatching { Instant.parse(text2) }.isSuccess
            }
            if (write) fallRows.add(text) else other++
        }
        return CsvErrorRows(fallRows, other)
    }

    /** The error messages of an errors CSV, or none when it is not a readable file. */
    fun errorCatalog(path: Path): List<String> {
        if (!Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS)) return emptyList()
        val rows = readCsvRows(path) ?: return emptyList()
        return csvErrorRows(rows).catalog
    }

    /** The non-blank rows of a CSV file, split into fields; null when it cannot be read. */
    fun readCsvRows(path: Path): List<List<String>>? {
        val text = runCatching { Files.readString(path) }.getOrNull() ?: return null
        // Rows are split on line breaks first, so a quoted field cannot span lines.
        return text.lineSequence()
            .map { it.trimEnd('\r') }
            .filter { it.isNotBlank() }
            .map(::splitCsv)
            .toList()
    }

    /** Splits one CSV line into fields; a doubled quote inside quotes is a literal quote. */
    internal fun splitCsv(line: String): List<String> {
        val fields = mutableListOf<String>()
        val field = StringBuilder()
        var quoted = false
        var i = 0
        while (i < line.length) {
            val c = line[i]
            // Inside quotes a doubled quote is one literal quote: "a ""b""",c gives [a "b", c].
            // Any other quote only toggles quoting, so a"b,c"d gives [ab,cd].
            if (quoted && c == '"' && i + 1 < line.length && line[i + 1] == '"') {
                field.append('"')
                i++
            } else if (c == '"') {
                quoted = !quoted
            } else if (c == ',' && !quoted) {
                fields += field.toString()
                field.setLength(0)
            } else {
                field.append(c)
            }
            i++
        }
        // The last field is always added: "a," gives [a, ""] and an empty line gives [""].
        fields += field.toString()
        return fields
    }

    private fun uniqueName(used: HashSet<String>, folder: Path, g: MasterGroup): Path {
        val proposed = g.proposedFileName
        var candidate = proposed
        var n = 1
        val base = proposed.substringBeforeLast('.', proposed)
        val ext = proposed.substringAfterLast('.', "xisf")
        // A taken name gets _2, then _3 and so on before its extension, compared ignoring case:
        // MasterDark.xisf, then MasterDark_2.xisf. A name with no dot keeps its first form, but a
        // renamed one gains .xisf: Bias, then Bias_2.xisf.
        while (!used.add(candidate.lowercase())) candidate = "${base}_${++n}.$ext"
        return folder.resolve(candidate)
    }

    private fun findCsv(listing: List<String>, folder: Path, stem: String, suffix: String): Path? =
        listing.firstOrNull { it.equals("$stem$suffix", ignoreCase = true) }?.let { folder.resolve(it) }

    private fun parseDouble(header: Map<String, String>, key: String): Double? {
        // A non-finite value such as "NaN" counts as absent.
        return header[key]?.trim()?.toDoubleOrNull()?.takeIf { it.isFinite() }
    }

    /** Index of the header column named [name], ignoring case and surrounding blanks; -1 if absent. */
    private fun columnIndex(header: List<String>, name: String): Int =
        header.indexOfFirst { it.trim().equals(name, ignoreCase = true) }

    /**
     * Removes the calibrated files the record lists, once aperture photometry
     * has measured all of them.
     *
     * A calibrated file that changed since NightFront wrote it is kept, and its
     * entry is dropped from the record.  A failed delete keeps its entry.  The
     * record is saved afterwards, stamped with [now] only when nothing failed.
     */
    fun removeStale(
        light: ImageGrouping.Light,
        now: Instant = Instant.now(),
        delete: (Path) -> Unit = { Files.deleteIfExists(it) },
    ): Removal {
        val path = photometryDir(light)
        val record = when (val loaded = TransitPhotometryRecord.load(path)) {
            is TransitPhotometryRecord.LoadResult.Ok -> loaded.record
            is TransitPhotometryRecord.LoadResult.Unreadable ->
                return Removal(
                    0, 0,
                    ".nightfront-photometry.json cannot be read (${loaded.reason})"
                )
        }
        val calibrated = record.files.filter { it.role == "calibrated" }
        // With nothing listed, the record is not saved.
        if (calibrated.isEmpty()) return Removal(0, 0, null)
        val names = calibrated.map { it.path.substringAfterLast('/') }.toCollection(java.util.LinkedHashSet())
        val st = apState(apDir(light), names, TransitFitsManifest.mtimeOrNull(pressedMarker(light)))
        // Nothing is deleted unless aperture photometry has measured every listed file.
        if (st != ApState.COMPLETE) return Removal(0, 0, null)
        // A linked folder stops the removal before any delete.
        writeSummary(light)?.let { return Removal(0, 0, it) }
        var removed = 0
        var kept = 0
        val failures = mutableListOf<String>()
        var remaining = record
        for (entry in calibrated) {
            val file = entryPath(light, entry)
            // An entry that leaves the folder or changed since it was written is kept on disk but
            // leaves the record.
            if (file != null && record.isUpToDate(path, file)) {
                try {
                    // The entry leaves the record only after the delete succeeds, so a failed file
                    // stays listed.
                    delete(file)
                    removed++
                    remaining = remaining.withoutEntry(entry.path)
                } catch (e: Exception) {
                    failures += "removing ${file.fileName} failed: ${e.message ?: e::class.simpleName}"
                }
            } else {
                kept++
                remaining = remaining.withoutEntry(entry.path)
            }
        }
        // The calibrated folder goes too once it is empty; best effort.
        val calibratedFolder = calibratedDir(light)
        runCatching {
            if (Files.isDirectory(calibratedFolder, LinkOption.NOFOLLOW_LINKS) &&
                Files.list(calibratedFolder).use { it.findFirst().isEmpty }
            ) Files.delete(calibratedFolder)
        }
        // The record is saved even after failures, but it is stamped as removed only when every
        // delete succeeded.
        val toSave = if (failures.isEmpty()) remaining.copy(calibratedRemovedAt = now.toString())
            else remaining
        val certFault = TransitPhotometryRecord.save(path, toSave)
        if (certFault != null) failures += "saving .nightfront-photometry.json failed: $certFault"
        return Removal(removed, kept, failures.takeIf { it.isNotEmpty() }?.joinToString("; "))
    }

    /** The calibrated file an entry names, or null when its resolved path is
     *  not directly inside the calibrated folder. */
    fun entryPath(light: ImageGrouping.Light, entry: TransitPhotometryRecord.Entry): Path? {
        val root = calibratedDir(light).toAbsolutePath().normalize()
        return runCatching { photometryDir(light).resolve(entry.path).toAbsolutePath().normalize() }
            .getOrNull()?.takeIf { it.parent == root && it != root }
    }

    /**
     * The note shown instead of a removal when the photometry or calibrated
     * folder is a junction or link, or null when both are real folders.
     */
    fun writeSummary(
        light: ImageGrouping.Light,
        isLinkedFolder: (Path) -> Boolean = ImageGrouping::isLinkedFolder,
    ): String? {
        val candidates = listOf(photometryDir(light), calibratedDir(light))
        val linked = candidates.firstOrNull { isLinkedFolder(it) } ?: return null
        return "${light.folder.relativize(linked)} in ${light.folderName} is a junction or link " +
            "— nothing was deleted"
    }

    /** [path] relative to [folder], with forward slashes. */
    fun relativePath(folder: Path, path: Path): String =
        folder.toAbsolutePath().normalize().relativize(path.toAbsolutePath().normalize())
            .invariantSeparatorsPathString

    class PendingCopy(val kind: FrameKind, val group: MasterGroup, val output: Path, val source: Path?)

    data class Removal(val removed: Int, val kept: Int, val failure: String?)

    /**
     * What one transit can do: its lights, the master copies it will make,
     * the jobs it will run, the messages that stand in the way, its record
     * and the aperture photometry state.
     */
    class AuditReport(
        val folder: ImageGrouping.Light,
        val lights: List<FrameHeader>,
        val copies: List<PendingCopy>,
        val jobs: List<CalibrationJob>,
        val messages: List<String>,
        val record: TransitPhotometryRecord?,
        val state: ApState,
        /** Fingerprint of the CSVs in the ap folder: name, size and mtime of each. */
        val stamp: String?,
    ) {
        /** Whether any message was raised. */
        fun pressable() = messages.isNotEmpty()

        /** Whether any job is unblocked. */
        fun jobsRun() = jobs.any { it.lights.isNotEmpty() }

        /** The number of calibrated entries in [record]; 0 without a record. */
        fun calibratedFiles(): Int = record?.files?.count { it.role == "calibrated" } ?: 0

        /** Whether the record states a removal and lists no calibrated file. */
        fun calibratedRemoved(): Boolean = record?.calibratedRemovedAt != null && calibratedFiles() == 0

        /** Whether aperture photometry is complete and calibrated files remain. */
        fun removable(): Boolean = state == ApState.COMPLETE && calibratedFiles() > 0
    }
}
