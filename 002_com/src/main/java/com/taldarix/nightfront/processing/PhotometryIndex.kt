package com.taldarix.nightfront.processing

import java.io.BufferedReader
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path

/**
 * Finds and reads AperturePhotometry CSV results: split runs (-header/-images/-data files)
 * and single files that hold all three tables one after another.
 */
object PhotometryIndex {
    /** Listing entry. Split runs take header/images/data; single files use themselves for all three. */
    data class IndexFile(
        /** Display name and secondary sort key. */
        val stem: String,
        /** The run's -header.csv if present; the file itself for a single-file run. */
        val header: Path?,
        /** Path to the run's -images.csv (the single file for a combined or standalone index). */
        val images: Path,
        /** Path to the run's -data.csv (the single file for a combined or standalone index). */
        val data: Path,
        val single: Boolean,
        val modifiedAt: Long
    ) {
        override fun toString(): String =
            "RunFiles(stem=$stem, header=$header, images=$images, data=$data, single=$single, modifiedAt=$modifiedAt)"
    }

    /** One row from the images table. */
    data class IndexStar(
        val index: Int,
        val image: String,
        val path: String,
        val jdUtc: Double?,
        val bjdTdb: Double?,
        val exposureSec: Double?,
        val airmass: Double?,
        val filter: String,
        val band: String,
        val error: String,
        val aperturePx: Double?,
    ) {
        override fun toString(): String =
            "ImageRow(index=$index, image=$image, path=$path, jdUtc=$jdUtc, bjdTdb=$bjdTdb, exposureSec=$exposureSec, " +
                "airmass=$airmass, filter=$filter, band=$band, error=$error, aperturePx=$aperturePx)"
    }

    /** A run picked by [selectEntry]. */
    class IndexEntry(
        val file: IndexFile,
        /** True when the run is a fallback rather than a match for the requested time. */
        val approximate: Boolean
    )

    /** Loaded index data. [hasVsx] tells whether the data table has a VSX column. */
    class IndexData(
        val file: IndexFile,
        /** header.csv key→value map (case-insensitive lookup via [header]). */
        val headers: Map<String, String>,
        val images: List<IndexStar>,
        val kind: TableKind,
        val stars: List<ParsedStar>,
        val count: Int,
        /** Whether the data table has a VSX column. */
        val hasVsx: Boolean
    ) {
        val isMeasurements: Boolean get() = kind == TableKind.MEASUREMENTS

        val lacksVsx: Boolean get() = !hasVsx

        /** header.csv value by key, case-insensitive; blank → null. */
        fun header(key: String): String? = headers.entries
            .firstOrNull { it.key.equals(key, ignoreCase = true) }
            ?.value?.trim()?.takeIf { it.isNotEmpty() }

        /**
         * A blank or non-finite value gives null.
         */
        fun headerDouble(key: String): Double? = header(key)?.let { parseFinite(it) }
    }

    /** Shape of the data table. */
    enum class TableKind {
        STAR_TABLE,
        MEASUREMENTS
    }

    /** One photometry reading: flux, signal-to-noise ratio and flags. */
    data class Measurement(val flux: Double?, val snr: Double?, val flags: String)

    /** One star from the data table with its measurements keyed by image. */
    class ParsedStar(
        val id: String,
        val raDeg: Double?,
        val decDeg: Double?,
        val measurements: Map<Int, Measurement>
    )

    /** Outcome of [loadIndex]: the loaded data, or the reason it could not be read. */
    sealed class IndexResult {
        data class IndexSuccess(val data: IndexData) : IndexResult() {
            override fun toString(): String = "Ok(run=$data)"
        }

        data class IndexFailure(val reason: String) : IndexResult() {
            override fun toString(): String = "Unreadable(reason=$reason)"
        }
    }

    /**
     * Runs in [dir]: -images.csv files with a matching -data.csv, then single CSV files opening
     * with an Item/Value table; newest first, then by stem.
     */
    fun listRuns(dir: Path): List<IndexFile> {
        // A symbolic link to a directory is not followed and yields no runs.
        if (!Files.isDirectory(dir, LinkOption.NOFOLLOW_LINKS)) return emptyList()
        val entries = runCatching {
            // A listing failure yields no runs. Symbolic links to files are left out.
            Files.list(dir).use { stream -> stream.filter { it.isRegularNoFollow() }.toList() }
        }.getOrNull() ?: return emptyList()
        val runs = mutableListOf<IndexFile>()
        val stems = HashSet<String>()
        entries.forEach { path ->
            val fileName = path.fileName.toString()
            if (!fileName.endsWith("-images.csv", ignoreCase = true)) return@forEach
            val stem = fileName.dropLast("-images.csv".length)
            // A split run needs a -data.csv. The -header.csv is optional and stays null when
            // absent.
            val dataPath = entries.findNamed("$stem-data.csv") ?: return@forEach
            stems += stem.lowercase()
            runs += IndexFile(
                stem = stem,
                header = entries.findNamed("$stem-header.csv"),
                images = path,
                data = dataPath,
                single = false,
                modifiedAt = path.mtime()
            )
        }
        // Single-file runs: other CSVs, not already part of a split run, whose first row is an Item/Value header.
        entries.forEach { path ->
            if (!path.fileName.toString().endsWith(".csv", ignoreCase = true)) return@forEach
            val lower = path.fileName.toString().lowercase()
            // Sidecar files never count as single runs. This includes -errors.csv and an
            // -images.csv without a matching -data.csv.
            if (sidecarSuffixes.any { lower.endsWith(it) }) return@forEach
            val stem = path.fileName.toString().dropLast(".csv".length)
            // Stems are compared case-insensitively. For example, night1.csv is skipped when
            // night1-images.csv and night1-data.csv form a split run.
            if (stem.lowercase() in stems) return@forEach
            val firstLine = runCatching {
                Files.newBufferedReader(path, StandardCharsets.UTF_8).useLines { lines -> lines.firstOrNull() }
            }.getOrNull() ?: return@forEach
            // The byte-order mark is stripped from the first line only, so the Item/Value check
            // still matches a file written with one.
            if (!isItemValueHeader(TransitAudit.splitCsv(firstLine.removePrefix("\uFEFF")))) return@forEach
            runs += IndexFile(stem = stem, header = path, images = path, data = path, single = true, modifiedAt = path.mtime())
        }
        return runs.sortedWith(
            StemTiebreakComparator(RunModifiedComparator())
        )
    }

    /**
     * Picks a run from [dir]. Without [targetMillis], the first listed run with the given
     * [approximate] flag. Otherwise the first listed run whose files were all modified after
     * [targetMillis] (a file without a modification time never qualifies); failing that, the
     * first listed run, marked approximate.
     */
    fun selectEntry(dir: Path, targetMillis: Long?, approximate: Boolean): IndexEntry? {
        val runs = listRuns(dir)
        // With no target time, the caller's approximate flag is passed through unchanged.
        if (targetMillis == null) return runs.firstOrNull()?.let { IndexEntry(it, approximate = approximate) }
        val first = runs.firstOrNull { run ->
            listOfNotNull(run.header, run.images, run.data)
                .distinct()
                .all { (TransitFitsManifest.mtimeOrNull(it) ?: Long.MIN_VALUE) > targetMillis }
        }
        if (first != null) return IndexEntry(first, approximate = false)
        return runs.firstOrNull()?.let { IndexEntry(it, approximate = true) }
    }

    /** True when the row's first two cells are Item and Value. */
    private fun isItemValueHeader(row: List<String>): Boolean =
        row.size >= 2 && row[0].trim().equals("Item", ignoreCase = true) && row[1].trim().equals("Value", ignoreCase = true)

    /**
     * Reads a run. [makeFilter] builds, from the header map, the predicate (star id, RA, Dec)
     * that decides which stars are kept. Read errors become an [IndexResult.IndexFailure].
     */
    fun loadIndex(file: IndexFile, makeFilter: (Map<String, String>) -> (String, Double?, Double?) -> Boolean): IndexResult = try {
        if (file.single) readCombinedIndex(file, makeFilter) else readSplitIndex(file, makeFilter)
    } catch (e: Exception) {
        // For a single-file run, images is the file itself, so the message names that file.
        IndexResult.IndexFailure("${file.images.fileName}: ${e.message ?: e::class.simpleName}")
    }

    private fun readSplitIndex(file: IndexFile, makeFilter: (Map<String, String>) -> (String, Double?, Double?) -> Boolean): IndexResult {
        // Without a header file the filter is built from an empty map.
        val headers = file.header?.let { header ->
            Files.newBufferedReader(header, StandardCharsets.UTF_8).use { readKeyValues(it.nonBlankLines()) }
        } ?: emptyMap()
        val accepts = makeFilter(headers)
        val images = Files.newBufferedReader(file.images, StandardCharsets.UTF_8).use { parseImageTable(it.nonBlankLines()) }
            ?: return IndexResult.IndexFailure("${file.images.fileName} has no Index column — not an AperturePhotometry images table")
        val tableData = Files.newBufferedReader(file.data, StandardCharsets.UTF_8).use { parseDataTable(it.nonBlankLines(), accepts) }
            ?: return IndexResult.IndexFailure("${file.data.fileName} is neither of AperturePhotometry's data tables (no Star and Flux columns)")
        return IndexResult.IndexSuccess(
            IndexData(file, headers, images, tableData.kind, tableData.stars, tableData.count, tableData.hasVsx)
        )
    }

    private fun readCombinedIndex(file: IndexFile, makeFilter: (Map<String, String>) -> (String, Double?, Double?) -> Boolean): IndexResult {
        // One reader walks the three tables in turn; each ends at a blank line or end of file.
        Files.newBufferedReader(file.images, StandardCharsets.UTF_8).use { reader ->
            val headers = readKeyValues(reader.blockLines())
            val accepts = makeFilter(headers)
            val images = parseImageTable(reader.blockLines())
                ?: return IndexResult.IndexFailure("${file.images.fileName}: its second table has no Index column — not AperturePhotometry's images table")
            val tableData = parseDataTable(reader.blockLines(), accepts)
                ?: return IndexResult.IndexFailure("${file.images.fileName}: its third table is neither of AperturePhotometry's data tables")
            return IndexResult.IndexSuccess(
                IndexData(file, headers, images, tableData.kind, tableData.stars, tableData.count, tableData.hasVsx)
            )
        }
    }

    // ---- header.csv ----

    /** Key→value map from an Item/Value table's rows — header.csv, or a single file's first table. A repeated key keeps its last value. */
    private fun readKeyValues(lines: Sequence<String>): Map<String, String> {
        val iterator = lines.iterator()
        if (!iterator.hasNext()) return emptyMap()
        // If the first row is not Item/Value, the whole table gives an empty map.
        if (!isItemValueHeader(TransitAudit.splitCsv(iterator.next()))) return emptyMap()
        val map = linkedMapOf<String, String>()
        while (iterator.hasNext()) {
            val row = TransitAudit.splitCsv(iterator.next())
            val key = row.getOrNull(0)?.trim().orEmpty()
            // Rows with a blank key are skipped. Values are stored untrimmed, and header() trims
            // them on lookup.
            if (key.isEmpty()) continue
            map[key] = row.getOrNull(1).orEmpty()
        }
        return map
    }

    // ---- images table ----

    private fun parseImageTable(lines: Sequence<String>): List<IndexStar>? {
        val iterator = lines.iterator()
        if (!iterator.hasNext()) return null
        val header = ColumnHeader(TransitAudit.splitCsv(iterator.next()))
        val indexCol = header.indexOf("Index")
        if (indexCol < 0) return null
        val imageCol = header.indexOf("Image")
        val pathCol = header.indexOf("Path")
        val jdCol = header.indexOf("JD")
        val bjdCol = header.indexOf("BJD_TDB")
        val exposureCol = header.indexOf("Exposure")
        val airmassCol = header.indexOf("Airmass")
        val filterCol = header.indexOf("Filter")
        val bandCol = header.indexOf("Band")
        val errorCol = header.indexOf("Error")
        val apertureCol = header.indexOf("Aperture")
        val rows = mutableListOf<IndexStar>()
        while (iterator.hasNext()) {
            val row = TransitAudit.splitCsv(iterator.next())
            // Rows without an integer Index are dropped.
            val index = row.fieldAt(indexCol).toIntOrNull() ?: continue
            // A zero, negative or non-finite aperture becomes null.
            val aperture = parseFinite(row.fieldAt(apertureCol))?.takeIf { it > 0.0 }
            rows += IndexStar(
                index = index,
                image = row.fieldAt(imageCol),
                path = row.fieldAt(pathCol),
                jdUtc = parseFinite(row.fieldAt(jdCol)),
                bjdTdb = parseFinite(row.fieldAt(bjdCol)),
                exposureSec = parseFinite(row.fieldAt(exposureCol)),
                airmass = parseFinite(row.fieldAt(airmassCol)),
                filter = row.fieldAt(filterCol),
                band = row.fieldAt(bandCol),
                error = row.fieldAt(errorCol),
                aperturePx = aperture
            )
        }
        return rows
    }

    // ---- data table ----

    private class DataTable(
        val kind: TableKind,
        val stars: List<ParsedStar>,
        val count: Int,
        val hasVsx: Boolean
    )

    private fun parseDataTable(lines: Sequence<String>, accepts: (String, Double?, Double?) -> Boolean): DataTable? {
        val iterator = lines.iterator()
        if (!iterator.hasNext()) return null
        val header = ColumnHeader(TransitAudit.splitCsv(iterator.next()))
        val starCol = header.indexOf("Star")
        if (starCol < 0) return null
        val hasVsx = header.indexOf("VSX") >= 0
        val raCol = header.indexOf("RA")
        val decCol = header.indexOf("Dec")
        // Star-table shape: one row per star with `<n>:flux` / `<n>:snr` columns (measurements shape handled below it)
        val starColumns = HashMap<Int, IntArray>()
        for (i in 0 until header.count()) {
            val result = measurementPattern.matchEntire(header.name(i)) ?: continue
            val pairs = starColumns.getOrPut(result.groupValues[1].toInt()) { intArrayOf(-1, -1) }
            when (result.groupValues[2]) {
                "flux" -> pairs[0] = i
                "snr" -> pairs[1] = i
            }
        }
        /**
         * Only enough fields to reach Star, RA and Dec are split before the filter runs. For
         * example, with Star at 0, RA at 1 and Dec at 2, cap is 3 and the rest of a long row stays
         * unsplit. A missing RA or Dec (-1) leaves cap at starCol + 1.
         */
        val cap = maxOf(starCol, raCol, decCol) + 1
        /**
         * The star-table shape needs at least one `<n>:flux` column. A header with only `<n>:snr`,
         * `<n>:x` or `<n>:y` columns falls through to the measurements shape.
         */
        if (starColumns.values.any { it[0] >= 0 }) {
            val stars = mutableListOf<ParsedStar>()
            var total = 0
            while (iterator.hasNext()) {
                val line = iterator.next()
                // The count covers every data row, including rejected ones and rows with an empty
                // star id.
                total++
                val row = splitCsvLimited(line, cap)
                val id = row.fieldAt(starCol)
                val ra = if (raCol >= 0) parseFinite(row.getOrNull(raCol)) else null
                val dec = if (decCol >= 0) parseFinite(row.getOrNull(decCol)) else null
                // Unlike the measurements shape, an empty star id is still passed to the filter
                // here.
                if (!accepts(id, ra, dec)) continue
                // Full parse only for accepted rows.
                val full = TransitAudit.splitCsv(line)
                val measurements = HashMap<Int, Measurement>()
                starColumns.forEach { (k, pairs) ->
                    val flux = parseFinite(full.getOrNull(pairs[0]))
                    val snr = if (pairs[1] >= 0) parseFinite(full.getOrNull(pairs[1])) else null
                    // Images with neither flux nor SNR get no entry. Flags are always empty,
                    // because this shape has no flag column.
                    if (flux != null || snr != null) measurements[k] = Measurement(flux, snr, "")
                }
                stars += ParsedStar(id, ra, dec, measurements)
            }
            return DataTable(TableKind.STAR_TABLE, stars, total, hasVsx)
        }
        val imageCol = header.indexOf("Image")
        val fluxCol = header.indexOf("Flux")
        val snrCol = header.indexOf("SNR")
        val flagCol = header.indexOf("Flags")
        if (imageCol < 0 || fluxCol < 0) return null
        // Single pass: one decision per star, taken on its first row carrying both RA and Dec.
        // Rows seen before that wait in [pending] and move to [accepted] if the star is accepted.
        val decisions = mutableMapOf<String, Boolean>()
        val accepted = linkedMapOf<String, StarAccumulator>()
        val pending = linkedMapOf<String, StarAccumulator>()
        while (iterator.hasNext()) {
            val line = iterator.next()
            val row = splitCsvLimited(line, cap)
            val id = row.fieldAt(starCol)
            if (id.isEmpty()) continue
            val verdict = decisions[id]
            // Once a star is rejected, its later rows are skipped without a full parse.
            if (verdict == false) continue
            val ra = if (raCol >= 0) parseFinite(row.getOrNull(raCol)) else null
            val dec = if (decCol >= 0) parseFinite(row.getOrNull(decCol)) else null
            // The decision is taken on the first row with both RA and Dec. Measurements gathered
            // in pending before that row move with the accumulator.
            if (verdict == null && ra != null && dec != null) {
                val acc = pending.remove(id) ?: StarAccumulator()
                acc.ra = ra
                acc.dec = dec
                val decision = accepts(id, ra, dec)
                decisions[id] = decision
                // On rejection the star's pending measurements are dropped, and this row is not
                // recorded.
                if (!decision) continue
                accepted[id] = acc
            }
            // getValue cannot fail, because a true decision always puts the id into accepted
            // first.
            val acc = if (decisions[id] == true) accepted.getValue(id)
            else pending.getOrPut(id) { StarAccumulator() }
            val fullRow = TransitAudit.splitCsv(line)
            val entry = measurementEntry(imageCol, fluxCol, snrCol, flagCol, fullRow)
            // A later row for the same image replaces the earlier one.
            if (entry != null) acc.measurements[entry.first] = entry.second
        }
        // Stars that never had a row with both RA and Dec are decided with null coordinates.
        pending.forEach { (id, acc) ->
            val decision = accepts(id, null, null)
            decisions[id] = decision
            if (decision) accepted[id] = acc
        }
        val stars = accepted.map { (id, acc) -> ParsedStar(id, acc.ra, acc.dec, acc.measurements) }
        /**
         * The count is the number of distinct non-empty star ids, accepted or not.
         */
        return DataTable(TableKind.MEASUREMENTS, stars, decisions.size, hasVsx)
    }

    private class StarAccumulator(var ra: Double? = null, var dec: Double? = null) {
        val measurements = HashMap<Int, Measurement>()
    }

    /** Per-image data.csv column names: `<n>:flux`, `<n>:snr`, `<n>:x`, `<n>:y`. */
    private val measurementPattern = Regex("""(\d+):(flux|snr|x|y)""")

    private fun measurementEntry(imageCol: Int, fluxCol: Int, snrCol: Int, flagCol: Int, row: List<String>): Pair<Int, Measurement>? {
        // Rows whose Image cell is not an integer are dropped.
        val image = row.getOrNull(imageCol)?.trim()?.toIntOrNull() ?: return null
        val flux = parseFinite(row.getOrNull(fluxCol))
        val snr = if (snrCol >= 0) parseFinite(row.getOrNull(snrCol)) else null
        val flags = row.fieldAt(flagCol)
        return image to Measurement(flux, snr, flags)
    }

    // ---- plumbing ----

    /** Header row with names trimmed, BOM-stripped and lowercased for case-insensitive column lookup. */
    private class ColumnHeader(head: List<String>) {
        private val names: List<String> = head.map { it.trim().removePrefix("\uFEFF").lowercase() }
        /**
         * With duplicate column names, the first one wins.
         */
        fun indexOf(name: String): Int = names.indexOf(name.lowercase())
        fun count(): Int = names.size
        fun name(i: Int): String = names[i]
    }

    /** CSV split of one line that stops after [limit] fields; a doubled quote inside a quoted field is one quote. */
    fun splitCsvLimited(s: String, limit: Int): List<String> {
        if (limit <= 0) return emptyList()
        val fields = mutableListOf<String>()
        val field = StringBuilder()
        var inQuotes = false
        var i = 0
        // Scanning stops once limit fields are collected. For example, "a,b,c,d" with limit 2
        // gives [a, b]. A line with fewer fields, such as "a,b" with limit 3, gives just [a, b].
        while (i < s.length && fields.size < limit) {
            val c = s[i]
            if (inQuotes) {
                if (c == '"') {
                    // A doubled quote inside quotes becomes one quote and skips the second. For
                    // example, "a""b" gives a"b.
                    if (i + 1 < s.length && s[i + 1] == '"') {
                        field.append('"')
                        i++
                    } else {
                        inQuotes = false
                    }
                } else {
                    field.append(c)
                }
            } else {
                when (c) {
                    '"' -> inQuotes = true
                    ',' -> {
                        fields += field.toString()
                        field.setLength(0)
                    }
                    else -> field.append(c)
                }
            }
            i++
        }
        // The trailing field is added only while there is room under the limit.
        if (fields.size < limit) fields += field.toString()
        return fields
    }

    /** Lines of one table: leading blank lines are skipped, the first blank line after a row ends it. */
    private fun BufferedReader.blockLines(): Sequence<String> = sequence {
        var sawRow = false
        while (true) {
            val line = readLine()?.trimEnd('\r') ?: break
            when {
                // Blank lines before the first row are skipped. The blank line that ends a table
                // is consumed, so the next call starts after it.
                line.isBlank() -> if (sawRow) break
                else -> {
                    sawRow = true
                    yield(line)
                }
            }
        }
    }

    /** All non-blank lines, trailing CR removed. */
    private fun BufferedReader.nonBlankLines(): Sequence<String> =
        generateSequence { readLine() }.map { it.trimEnd('\r') }.filter { it.isNotBlank() }

    /**
     * Lenient numeric parse: finite doubles only. Blanks and non-numeric text
     * ("n/a"/"None"/"inf"/"NaN") give null.
     */
    private fun parseFinite(s: String?): Double? {
        val text = s?.trim() ?: return null
        if (text.isEmpty()) return null
        val v = text.toDoubleOrNull() ?: return null
        return if (v.isFinite()) v else null
    }

    /**
     * A missing column (-1) reads as an empty string instead of failing.
     */
    private fun List<String>.fieldAt(i: Int): String = if (i < 0) "" else this.getOrNull(i)?.trim().orEmpty()

    /**
     * A run with no modification time gets 0 and sorts as the oldest.
     */
    private fun Path.mtime(): Long = TransitFitsManifest.mtimeOrNull(this) ?: 0L

    private fun List<Path>.findNamed(name: String): Path? = firstOrNull { it.fileName.toString().equals(name, ignoreCase = true) }

    private fun Path.isRegularNoFollow(): Boolean = Files.isRegularFile(this, LinkOption.NOFOLLOW_LINKS)

    private val sidecarSuffixes = listOf("-header.csv", "-images.csv", "-data.csv", "-errors.csv")

    /** Newest modification time first. */
    private class RunModifiedComparator : Comparator<IndexFile> {
        override fun compare(my: IndexFile?, an: IndexFile?): Int {
            // The arguments are swapped so that newer times sort first.
            return compareValues(an?.modifiedAt, my?.modifiedAt)
        }
    }

    /** [primary] first, then stem ascending. */
    private class StemTiebreakComparator(val primary: Comparator<IndexFile>) : Comparator<IndexFile> {
        override fun compare(my: IndexFile?, an: IndexFile?): Int {
            val first = primary.compare(my, an)
            if (first != 0) return first
            // The stem tiebreak is case-sensitive, unlike the stem matching in listRuns.
            return compareValues(my?.stem, an?.stem)
        }
    }
}
