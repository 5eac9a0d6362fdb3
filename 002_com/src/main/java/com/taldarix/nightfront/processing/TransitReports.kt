package com.taldarix.nightfront.processing

import com.taldarix.nightfront.model.FilterRole
import com.taldarix.nightfront.model.SensorType
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.util.Locale
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * The reports for a target's transit: ExoClock's [upload file][buildExoClockText] and its
 * [README][buildReadme], the AAVSO Exoplanet Database [entry][buildAedText], the light curve
 * as a picture, and the field chart.
 */
object TransitReports {
    /** What the report builders need to know of the observation and the rig. */
    data class AedInfo(
        val observerCode: String,
        val software: String, // "PixInsight x.y.z"
        val starName: String,
        val planetName: String,
        val binning: Int,
        val exposureSec: Double,
        val filterCode: String, // an [aavsoFilterCode] result
        /** lines for the file's NOTES header. */
        val notes: List<String>,
        /** the lights' filter name, named on the README's filter line; null when unknown. */
        val filterName: String?,
        /** the sensor, read by [SensorType.fromSensor] for the entry's OBSTYPE and its note. */
        val sensor: String?,
    )

    /**
     * What a report set takes beside the curve: the dispersions of the 2- and 3-minute bins,
     * the solved image the photometry named (for the field chart) and a note.
     */
    data class Annotations(
        val dispersion2: Double?,
        val dispersion3: Double?,
        val solvedBy: String?,
        val note: String?,
    )

    /**
     * What writing the reports set down: the files written, the refusals (reports not
     * written or files kept, each with why), and notes on the written files.
     */
    data class Written(
        val files: List<Path>,
        val refusals: List<String>,
        val notes: List<String> = emptyList(),
    )

    /**
     * The SOFTWARE line for the AAVSO entry: PixInsight with the version the photometry
     * record states for the run of [chainStem]. Without one it is PixInsight alone, with a
     * note saying why the version is not known.
     */
    fun readSoftware(
        dir: Path, chainStem: String?,
        read: (Path) -> TransitPhotometryRecord.LoadResult = TransitPhotometryRecord::load,
    ): Software {
        /**
         * Without a chain stem there is no run to look up, so no version.
         */
        if (chainStem == null) {
            return pixInsightSoftware(
                "this curve is not from a NightFront AperturePhotometry run, which records the version",
            )
        }
        return when (val loaded = read(dir)) {
            is TransitPhotometryRecord.LoadResult.Ok -> {
                // A record of some other run, by stem in any case, gives no version.
                val recorded = loaded.record.apRun
                    ?.takeIf { it.stem.equals(chainStem, ignoreCase = true) }?.pixInsight?.trim()
                // A version that is blank after trimming counts as none.
                if (!recorded.isNullOrEmpty()) Software("PixInsight $recorded") else pixInsightSoftware(
                    "this run recorded none (it was made before NightFront kept it, or PixInsight stated none)",
                )
            }
            is TransitPhotometryRecord.LoadResult.Unreadable -> pixInsightSoftware(
                "the photometry record cannot be read (${loaded.reason})",
            )
        }
    }

    /**
     * A filter's AAVSO code, from its name and role: TG for a debayered colour camera; CV
     * for no name, a luminance filter or a clear one; CBB for an exoplanet filter; a
     * photometric filter's Sloan or Johnson/Cousins code; a broadband colour filter's TR, TG
     * or TB; anything else O (other).
     */
    fun aavsoFilterCode(name: String?, filterRole: FilterRole?, debayered: Boolean): String {
        // A debayered colour camera is coded TG whatever the filter name says.
        if (debayered) return "TG" // a colour camera's green channel
        val raw = name?.trim().orEmpty()
        if (raw.isEmpty()) return "CV" // clear (UV to IR)
        // vendor and system words, "band" and trailing digits stripped: what is left names
        // the band.
        val stripped = raw
            .replace(
                Regex(
                    "(?i)\\b(sloan|johnson|cousins|bessel|bessell|astrodon|baader|chroma|photometric|filter)\\b",
                ),
                " ",
            )
            .replace(Regex("(?i)-?band\\b"), " ")
            .trim()
            .replace(Regex("\\d+$"), "")
            .trim()
        val key = stripped.lowercase()
        // The luminance role settles CV before any name lookup. key is lowercased for every lookup
        // below.
        if (filterRole == FilterRole.LUMINANCE || key in CLEAR_FILTER_NAMES) {
            return "CV" // clear (UV to IR)
        }
        // the exoplanet (clear blue-blocking) filter
        if (key in setOf("cbb", "exo", "exoplanet", "ep")) return "CBB"
        // a photometric filter takes its Sloan or Johnson/Cousins code, a broadband one its
        // colour code; any other filter is O (other)
        when (filterRole) {
            FilterRole.PHOTOMETRIC -> {
                SLOAN_AAVSO_CODES[key]?.let { return it }
                // Tested on stripped, which keeps its case, not on key: "r" becomes SR, while "R"
                // falls through to the Johnson code R.
                if (stripped.length == 1 && stripped[0].isLowerCase() &&
                    stripped in setOf("u", "g", "r", "i", "z")
                ) {
                    return "S${stripped.uppercase()}" // a lone lower-case letter is a Sloan band
                }
                JOHNSON_AAVSO_CODES[key]?.let { return it }
            }
            // Only red, green and blue names have colour codes; any other broadband name falls to
            // O.
            FilterRole.BROADBAND -> COLOUR_AAVSO_CODES[key]?.let { return it }
            else -> { }
        }
        return "O"
    }

    /** Filter names coded CV: luminance, clear, no filter and UV/IR cut, by any case. */
    private val CLEAR_FILTER_NAMES = setOf(
        "l", "lum", "luminance", "clear", "c", "cv", "none", "no filter", "nofilter",
        "open", "uv/ir cut", "uv-ir cut", "uvir",
    )

    /** AAVSO's Sloan codes behind each band's notations. */
    private val SLOAN_AAVSO_CODES = mapOf(
        "u'" to "SU", "up" to "SU", "su" to "SU",
        "g'" to "SG", "gp" to "SG", "sg" to "SG",
        "r'" to "SR", "rp" to "SR", "sr" to "SR",
        "i'" to "SI", "ip" to "SI", "si" to "SI",
        "z'" to "SZ", "zp" to "SZ", "sz" to "SZ",
    )

    /** AAVSO's Johnson/Cousins codes behind each band's notations. */
    private val JOHNSON_AAVSO_CODES = mapOf(
        "u" to "U", "b" to "B", "bj" to "B", "v" to "V", "vj" to "V",
        "r" to "R", "rc" to "R", "rj" to "R", "red" to "R",
        "i" to "I", "ic" to "I", "ij" to "I",
    )

    /** AAVSO's colour codes for a broadband colour filter's names. */
    private val COLOUR_AAVSO_CODES = mapOf(
        "r" to "TR", "red" to "TR",
        "g" to "TG", "green" to "TG",
        "b" to "TB", "blue" to "TB",
    )

    /**
     * The observer code problem, named, or null when usable: absent, over five characters,
     * or carrying a space, # or comma.
     */
    fun checkObserverCode(code: String?): String? {
        val value = code?.trim().orEmpty()
        return when {
            value.isEmpty() -> "no AAVSO observer code — set it in App settings › Observer"
            // The length is counted after trimming, so surrounding spaces neither count toward the
            // five characters nor trip the space check.
            value.length > 5 -> "the AAVSO observer code $value is longer than 5 characters"
            value.any { it.isWhitespace() || it == '#' || it == ',' } ->
                "the AAVSO observer code $value holds a space, # or comma"
            else -> null
        }
    }

    /**
     * The binning and exposure problem for the AAVSO entry, named, or null when usable:
     * AAVSO takes 1x1 to 4x4 binning and exposures up to 600 s.
     */
    fun checkBinningAndExposure(info: AedInfo): String? = when {
        info.binning !in 1..4 ->
            "binning ${info.binning}×${info.binning} — AAVSO takes 1×1 to 4×4"
        // Written negated so that NaN, which fails both comparisons, is refused along with zero
        // and negative exposures.
        !(info.exposureSec > 0.0 && info.exposureSec <= 600.0) ->
            "a ${fmt(info.exposureSec, 1)} s exposure — AAVSO takes up to 600 s"
        else -> null
    }

    /** The points an AAVSO entry carries: those with a finite airmass, since airmass is
     * the entry's detrend parameter. */
    fun usableObservations(curve: TransitCurves.NormalizedCurve): List<TransitCurves.NormalizedPoint> =
        curve.points.filter { it.point.airmass?.isFinite() == true }

    /** The note for points left out of the AAVSO entry for want of an airmass. */
    fun airmassOmittedNote(count: Int) =
        "$count point${if (count == 1) "" else "s"} with no airmass left out (airmass is the detrend parameter)"

    /** A header value on one line: line breaks become spaces, so a value cannot add
     *  header lines, and the value is trimmed. */
    private fun singleLine(value: String) =
        value.replace('\r', ' ').replace('\n', ' ').trim()

    private fun appendHeaderLine(builder: StringBuilder, name: String, value: String) {
        // Every header value passes through singleLine, so no value can start a header line of its
        // own.
        builder.append('#').append(name).append('=').append(singleLine(value)).append('\n')
    }

    /**
     * The AAVSO Exoplanet Database entry text: a # header, then one comma-separated row per
     * point with an airmass: BJD_TDB, relative flux, its error and the airmass, with the
     * other detrend columns n/a.
     */
    fun buildAedText(info: AedInfo, curve: TransitCurves.NormalizedCurve): String {
        val usable = usableObservations(curve)
        val dropped = curve.points.size - usable.size
        val b = StringBuilder()
        appendHeaderLine(b, "TYPE", "EXOPLANET")
        appendHeaderLine(b, "OBSCODE", info.observerCode.trim())
        appendHeaderLine(b, "SOFTWARE", info.software)
        appendHeaderLine(b, "DELIM", ",")
        appendHeaderLine(b, "DATE_TYPE", "BJD_TDB")
        val sensor = SensorType.parseOrDefault(info.sensor)
        appendHeaderLine(b, "OBSTYPE", sensor.aedObsType)
        appendHeaderLine(b, "STAR_NAME", info.starName)
        appendHeaderLine(b, "EXOPLANET_NAME", spacePlanetSuffix(info.planetName))
        appendHeaderLine(b, "BINNING", "${info.binning}x${info.binning}")
        // Whole exposures are written bare: 60.0 becomes "60" and 2.25 stays "2.25".
        appendHeaderLine(b, "EXPOSURE_TIME", fmtNum(info.exposureSec))
        appendHeaderLine(b, "FILTER", info.filterCode)
        appendHeaderLine(b, "DETREND_PARAMETERS", "Airmass")
        appendHeaderLine(b, "MEASUREMENT_TYPE", "Rnflux")
        // Note order: the sensor's note, then the caller's notes, then the count of points left
        // out. They share one NOTES line, joined by "; ".
        val noteLines = listOfNotNull(sensor.aedNote) + info.notes +
            listOfNotNull(airmassOmittedNote(dropped).takeIf { dropped > 0 })
        if (noteLines.isNotEmpty()) appendHeaderLine(b, "NOTES", noteLines.joinToString("; "))
        // the column names line
        b.append("#DATE DIFF MERR DETREND_1 DETREND_2 DETREND_3 DETREND_4\n")
        usable.forEach { o ->
            b.append(fmt(o.point.bjdTdb, 8)).append(',').append(fmt(o.flux, 6)).append(',')
                .append(fmt(o.error, 6)).append(',')
                .append(fmt(o.point.airmass!!, 6)).append(",n/a,n/a,n/a\n")
        }
        return b.toString()
    }

    /**
     * A planet letter fused to the name's last digit is spaced off: "K2-18b" becomes
     * "K2-18 b". Names without the shape pass through, trimmed.
     */
    fun spacePlanetSuffix(name: String): String {
        val trimmed = name.trim()
        // Only a lower-case b to z right after a digit is split off. "WASP-12 b" already has its
        // space and passes through unchanged, as do names ending in "a".
        val match = Regex("^(.*\\d)([b-z])$").find(trimmed) ?: return trimmed
        return "${match.groupValues[1]} ${match.groupValues[2]}"
    }

    /**
     * The ExoClock upload file: one row per point in time order, JD_UTC, relative flux and
     * its error, space separated, with no header.
     */
    fun buildExoClockText(curve: TransitCurves.LightCurve): String {
        val sb = StringBuilder()
        // Sorted by time, so the file is in time order whatever order the points arrive in.
        curve.points.sortedBy { it.jdUtc }.forEach { p ->
            sb.append(fmt(p.jdUtc, 8)).append(' ')
                .append(fmt(p.relFlux, 8)).append(' ')
                .append(fmt(p.relError, 8)).append('\n')
        }
        return sb.toString()
    }

    /**
     * The README beside the ExoClock upload file: the choices the upload form asks that the
     * file cannot carry, the Time stamp option named most plainly.
     */
    fun buildReadme(info: AedInfo, siteName: String, pointCount: Int): String {
        // The sanitized name matches the file names writeReportFiles uses; the title line keeps
        // the name as given.
        val site = sanitizeFileName(siteName)
        val usedFilter = info.filterName?.trim().orEmpty()
        // the form's filter follows the AAVSO filter code; where the code does not settle
        // it, the lights' filter is named for whoever uploads
        val filterLine = when (info.filterCode) {
            "TG" -> "Green — a colour camera's green channel"
            "TR" -> "Red"
            "TB" -> "Blue"
            "CV" -> // clear: Luminance when the lights' filter is named and is no clear one
                if (usedFilter.isNotEmpty() &&
                    usedFilter.lowercase() !in setOf("clear", "c", "none", "no filter", "nofilter", "open")
                )
                    "Luminance if the list has it (the lights' filter is $usedFilter), else Clear (UV to IR)"
                else "Clear (UV to IR)"
            "CBB" -> "the exoplanet (clear blue-blocking) filter"
            "U", "B", "V", "R", "I" -> "Johnson/Cousins ${info.filterCode}"
            "SU", "SG", "SR", "SI", "SZ" -> "Sloan ${info.filterCode.drop(1).lowercase()}'"
            else -> "the one closest to the lights' filter, ${usedFilter.ifEmpty { "unknown" }}"
        }
        // A whole exposure prints bare ("60"); any other prints on one decimal ("2.5").
        val exposure = if (info.exposureSec % 1.0 == 0.0) info.exposureSec.toLong().toString()
            else fmt(info.exposureSec, 1)
        return buildString {
            appendLine("$siteName: uploading to ExoClock (www.exoclock.space, Contribute > Upload observation)")
            appendLine("Written by NightFront with ${site}_ExoClock.txt; Write reports rewrites it.")
            appendLine()
            appendLine("Telescope:           the one you registered for this rig")
            appendLine("File:                ${site}_ExoClock.txt ($pointCount points; no header lines)")
            appendLine("Planet:              ${info.planetName}")
            appendLine("Time format:         JD_UTC")
            appendLine("Time stamp:          Exposure middle   <- NOT the default \"Exposure start\"")
            appendLine("Flux format:         Flux")
            appendLine("Filter:              $filterLine")
            appendLine("Exposure time (s):   $exposure")
            appendLine("De-trending method:  Airmass")
            appendLine("Co-observers:        optional; leave it empty when you observed alone")
            appendLine()
            appendLine("Why:")
            appendLine("- The file's columns are JD_UTC, flux and its error: AperturePhotometry's time for each frame, which is")
            appendLine("  the MIDDLE of the exposure.")
            appendLine("- The flux is the host star over the summed comparison stars, not normalized or detrended: ExoClock fits")
            appendLine("  the normalization and the airmass trend itself.")
        }
    }

    /**
     * The whole report set for a curve: the ExoClock upload file and its README, and, when
     * the curve allows one, the AAVSO Exoplanet Database entry with the light curve picture
     * and the field chart. An existing file is replaced only when the folder's record shows
     * NightFront wrote it as it is now.
     */
    fun writeReportFiles(
        dir: Path, siteName: String, curve: TransitCurves.LightCurve,
        outcome: TransitCurves.LightCurveOutcome, info: AedInfo,
        dispersion2: Double?, dispersion3: Double?,
        field: FinderChartRenderer.ImageLookup?,
        note: String?,
    ): Written {
        val site = sanitizeFileName(siteName)
        val done = mutableListOf<Path>()
        val refusals = mutableListOf<String>()
        val notes = mutableListOf<String>()
        // the folder is made when missing
        try {
            Files.createDirectories(dir)
        } catch (e: Exception) {
            // Nothing can be written without the folder, so the run stops with that one refusal.
            return Written(emptyList(), listOf("${dir.fileName} could not be made: ${e.message ?: e::class.simpleName}"))
        }
        // the record of the reports NightFront wrote here: a file is kept or replaced by
        // this record and what is on disk, never by the name alone
        val read = ReportsRecord.readRecord(dir)
        // Kept in a var: withFile and withoutFile return new records, and the latest one is what
        // gets saved.
        var manifest: ReportsRecord? = (read as? ReportsRecord.ReadResult.Ok)?.record
        // a record that cannot be read leaves no file replaceable this run
        if (read is ReportsRecord.ReadResult.Unreadable) {
            refusals += ".nightfront-reports.json cannot be read (${read.reason}): no report was replaced"
        }

        // writes a report unless its name is taken by a file the record does not match,
        // which is kept with the reason; symbolic links are not followed
        fun write(file: String, produce: (Path) -> String?) {
            val target = dir.resolve(file)
            // With no readable record (manifest null), every existing file is kept, while names
            // not yet on disk are still written.
            if (Files.exists(target, LinkOption.NOFOLLOW_LINKS) &&
                manifest?.matchesFile(target) != true
            ) {
                // The manifest is null only when the record could not be read.
                val why = if (manifest == null) "it may not be NightFront's"
                    else "NightFront did not write it, or it changed since"
                refusals += "$file kept: $why — move it aside to write a new one"
                return
            }
            // produce gives an error message or null on success. The let yields Unit, never null,
            // so the run block runs only on success: only then is the file counted and its record
            // entry refreshed.
            produce(target)?.let { refusals += "$file: $it" } ?: run {
                done.add(target)
                manifest = manifest?.withFile(target)
            }
        }

        fun writeText(file: String, text: String) = write(file) { RigIndexStore.writeText(it, text) }

        val uploadFile = "${site}_ExoClock.txt"
        writeText(uploadFile, buildExoClockText(curve))
        // the README only comes with a written upload file
        if (dir.resolve(uploadFile) in done) {
            writeText("README.txt", buildReadme(info, siteName, curve.points.size))
        }

        // the AAVSO entry needs the host as object of interest, a usable observer code,
        // binning and exposure, a ready curve and points with an airmass; the light curve
        // picture and the field chart are written only with it
        val entryBlocker = when {
            !curve.hostIsTarget -> "set the host as AperturePhotometry's object of interest and run it again"
            else -> checkObserverCode(info.observerCode)
                ?: checkBinningAndExposure(info)
                ?: (outcome as? TransitCurves.LightCurveOutcome.Blocked)?.reason
                ?: if (usableObservations((outcome as TransitCurves.LightCurveOutcome.Ready).curve).isEmpty())
                    "no point has an airmass, AAVSO's detrend parameter" else null
        }
        if (entryBlocker != null) {
            refusals += "${site}_AED.txt not written: $entryBlocker"
        } else {
            val ready = (outcome as TransitCurves.LightCurveOutcome.Ready).curve
            // Comparing sizes tells a written entry from one kept under the record rule; the notes
            // below belong only to a written entry.
            val sizeBeforeEntry = done.size
            writeText("${site}_AED.txt", buildAedText(info, ready))
            val dropped = ready.points.size - usableObservations(ready).size
            if (done.size > sizeBeforeEntry && dropped > 0) {
                notes += "${site}_AED.txt: ${airmassOmittedNote(dropped)}"
            }
            // The caller's note is attached only to an entry actually written.
            if (done.size > sizeBeforeEntry && note != null) notes += "${site}_AED.txt: $note"

            // a VM error is rethrown; any other failure to draw is a refusal
            val bytes: ByteArray? = try {
                LightCurveChart.renderPng(
                    ready, LightCurveChart.joinCaptionParts(
                        info.planetName,
                        LightCurveChart.extractObservationDate(siteName, ready),
                        info.observerCode, info.filterCode,
                    ), dispersion2, dispersion3,
                )
            } catch (e: Throwable) {
                // Errors such as running out of memory propagate; only ordinary failures become
                // refusals.
                if (e is VirtualMachineError) throw e
                refusals += "${site}_lightcurve.png not written: ${e.message ?: e::class.simpleName}"
                null
            }
            if (bytes != null) {
                // The picture goes through write, so the same keep rule guards an existing file.
                write("${site}_lightcurve.png") { RigIndexStore.writeBytes(it, bytes) }
            }

            // the field chart gets what is left of 1,800,000 bytes after the light curve picture
            val fieldFile = "${site}_field.jpg"
            val fieldSource: FinderChartRenderer.ChartOutcome? =
                when (field) {
                    // Without a field source there is no chart and no refusal.
                    null -> null
                    is FinderChartRenderer.ImageLookup.Unavailable ->
                        FinderChartRenderer.ChartOutcome.Skipped(field.reason)
                    is FinderChartRenderer.ImageLookup.Ok -> try {
                        FinderChartRenderer.renderChart(field, info.starName,
                            curve.ensemble.map { it.name },
                            1_800_000L - (bytes?.size ?: 0))
                    } catch (e: Throwable) {
                        // A failed drawing becomes FieldChartFailed, so it is reported below like
                        // any other refusal.
                        if (e is VirtualMachineError) throw e
                        FinderChartRenderer.ChartOutcome.Skipped(e.message ?: e::class.simpleName ?: "it could not be drawn")
                    }
                }
            when (fieldSource) {
                is FinderChartRenderer.ChartOutcome.Skipped ->
                    refusals += "$fieldFile not written: ${fieldSource.reason}"
                is FinderChartRenderer.ChartOutcome.Rendered -> {
                    val sizeBeforeField = done.size
                    write(fieldFile) { RigIndexStore.writeBytes(it, fieldSource.bytes) }
                    // once the JPEG is written, a recorded _field.png of ours is removed
                    if (done.size > sizeBeforeField) {
                        fieldSource.note?.let { notes += "$fieldFile: $it" }
                        val chart = dir.resolve("${site}_field.png")
                        manifest?.let { m ->
                            if (Files.exists(chart, LinkOption.NOFOLLOW_LINKS) &&
                                m.matchesFile(chart)
                            ) {
                                try {
                                    Files.delete(chart)
                                    // The entry is dropped so the saved record does not list a
                                    // file no longer there.
                                    manifest = m.withoutFile(chart.fileName.toString())
                                } catch (e: Exception) {
                                    refusals += "${chart.fileName} (replaced by $fieldFile) could not be removed: " +
                                        "${e.message ?: e::class.simpleName}"
                                }
                            }
                        }
                    }
                }
                null -> { }
            }
        }
        // the record is saved only when a report was written
        val written = manifest
        // A null manifest means the record could not be read; it is then never overwritten, even
        // when new files were written.
        if (written != null && done.isNotEmpty()) {
            ReportsRecord.writeRecord(dir, written)?.let { refusals += "saving .nightfront-reports.json failed: $it" }
        }
        return Written(done, refusals, notes)
    }

    /** A name made safe for a file name: trimmed, with runs of whitespace and of
     *  \ / : * ? " < > | turned into one _. */
    fun sanitizeFileName(s: String) = s.trim().replace(Regex("[\\s\\\\/:*?\"<>|]+"), "_")

    /**
     * The record of the report files NightFront wrote in a folder, kept in
     * .nightfront-reports.json: each file's name, size and modification time.
     */
    @Serializable
    data class ReportsRecord(
        val version: Int = 1,
        val files: List<Entry> = emptyList(),
    ) {
        @Serializable
        data class Entry(val name: String, val size: Long, val mtimeMillis: Long)

        /** Whether the file on disk is the file as last recorded: the last entry of its
         * name, by any case, with the same size and modification time. */
        fun matchesFile(path: Path): Boolean {
            /**
             * Matched by name in any case, the last such entry wins. withFile keeps one entry per
             * name, but a record edited by hand may hold several.
             */
            val entry = files.lastOrNull {
                it.name.equals(path.fileName.toString(), ignoreCase = true)
            } ?: return false
            val current = TransitFitsManifest.sizeOrNull(path) ?: return false
            if (current != entry.size) return false
            val mtime = TransitFitsManifest.mtimeOrNull(path) ?: return false
            return mtime == entry.mtimeMillis
        }

        /** the entry for [path]'s name replaced by what is on disk now; dropped when its
         * size or modification time cannot be read. */
        fun withFile(path: Path): ReportsRecord {
            val name = path.fileName.toString()
            val rest = files.filter { !it.name.equals(name, ignoreCase = true) }
            val size = TransitFitsManifest.sizeOrNull(path)
            val mtime = TransitFitsManifest.mtimeOrNull(path)
            // A file whose size or time cannot be read loses its entry, so a later run keeps that
            // file rather than replacing it.
            return copy(files = if (size != null && mtime != null) rest + Entry(name, size, mtime) else rest)
        }

        /** the entry for [name] dropped. */
        fun withoutFile(name: String): ReportsRecord =
            copy(files = files.filter { !it.name.equals(name, ignoreCase = true) })

        sealed class ReadResult {
            data class Ok(val record: ReportsRecord) : ReadResult()
            /** present but unreadable. */
            data class Unreadable(val reason: String) : ReadResult()
        }

        companion object {
            private val format = Json {
                // Unknown keys and lenient syntax are tolerated when reading; encodeDefaults
                // writes the version even at its default.
                prettyPrint = true; ignoreUnknownKeys = true; isLenient = true; encodeDefaults = true
            }

            /** absent reads as an empty record. */
            fun readRecord(dir: Path): ReadResult {
                val file = dir.resolve(".nightfront-reports.json")
                // NOFOLLOW: a record that is a symbolic link is not taken as a plain file
                if (!Files.exists(file, LinkOption.NOFOLLOW_LINKS)) return ReadResult.Ok(ReportsRecord())
                if (!Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS)) {
                    return ReadResult.Unreadable("it is not a plain file")
                }
                return try {
                    ReadResult.Ok(format.decodeFromString(ReportsRecord.serializer(), Files.readString(file)))
                } catch (e: Exception) {
                    // Only the first line of the message is kept, at most 120 characters, to fit
                    // in a refusal.
                    ReadResult.Unreadable(e.message?.lineSequence()?.firstOrNull()?.take(120) ?: e::class.simpleName ?: "unreadable")
                }
            }

            /** the error message on failure. */
            fun writeRecord(dir: Path, record: ReportsRecord): String? {
                val file = dir.resolve(".nightfront-reports.json")
                return RigIndexStore.writeText(file, format.encodeToString(ReportsRecord.serializer(), record))
            }
        }
    }

    /** a fixed-point decimal in the root locale. */
    private fun fmt(value: Double, decimals: Int) =
        String.format(Locale.ROOT, "%.${decimals}f", value)

    /** the software line without a version, with a note saying why it is not known. */
    private fun pixInsightSoftware(unknownVersion: String) =
        Software("PixInsight", "#SOFTWARE names PixInsight without a version: $unknownVersion")

    /** what [readSoftware] finds: the text for SOFTWARE, and a note for the night log. */
    data class Software(val text: String, val note: String? = null)

    /** a number without needless digits: whole values bare ("60" not "60.0"), others on
     * up to three places with trailing zeros dropped. */
    private fun fmtNum(v: Double): String =
        if (v == Math.rint(v)) "${v.toLong()}"
        else String.format(Locale.ROOT, "%.3f", v).trimEnd('0').trimEnd('.')
}
