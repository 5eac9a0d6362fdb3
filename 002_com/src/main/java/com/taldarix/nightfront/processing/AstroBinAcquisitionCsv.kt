package com.taldarix.nightfront.processing

import java.math.BigDecimal
import java.math.RoundingMode
import java.nio.file.Path
import java.time.ZoneId
import kotlin.math.roundToInt
import kotlinx.serialization.Serializable

/**
 * The AstroBin acquisition CSV: one file per group that reported a master, in the folder of its masters,
 * plus a combined file on a mosaic run, and the notes that explain every frame left out and every cell left
 * blank. The column names are the ones AstroBin's import reads: never translate or rename them.
 */
object AstroBinAcquisitionCsv {

    /** What the CSV is built from. */
    data class Request(
        val run: StackRunResult,
        val headersByPath: Map<String, FrameHeader>,
        /** The time zone frames' DATE-OBS values are turned into dates in. */
        val zone: ZoneId,
        val registry: List<RegistryFilter>,
        /** The scope's f-number; the fNumber cells are blank when it is null or not positive. */
        val fNumber: Double?,
        /** Each group's file-name stem; a group without one uses its sanitized name. */
        val groupStems: Map<String, String>,
        /** The mosaic's name — names the combined file on a mosaic run. */
        val mosaicName: String?,
        /** Where the mosaic's combined file goes. */
        val destination: Path,
    )

    /** The files to write and the notes to report. */
    data class Output(val files: List<CsvFile>, val notes: List<String>)

    /** One file, at the folder its group's masters landed in. */
    data class CsvFile(val folder: Path, val fileName: String, val text: String)

    /** One filter of the Imaging System registry, with its AstroBin id when one is set. */
    @Serializable
    data class RegistryFilter(
        val name: String,
        val isOsc: Boolean,
        val astrobinId: Int?,
    )

    // One row per distinct key; every frame with the same key adds 1 to its "number". Rows are sorted by
    // registry position, filter name, filter id, dated before dateless, date, then duration and the
    // remaining cells.
    private data class RowKey(
        val filterOrder: Int,
        val filterKey: String,
        val date: String,
        val filterId: String,
        val durationSec: BigDecimal,
        val binning: String,
        val gain: String,
        val sensorCooling: String,
        val fNumber: String,
    )

    fun buildOutput(request: Request): Output {
        /**
         * A set, not a list: the resolver adds the same filter note once per frame, and the set
         * keeps only the first copy, in first-seen order.
         */
        val notes = LinkedHashSet<String>()
        val resolver = FilterResolver(request.registry, notes)
        val integrated = ProcessingOutcome.reachedAMaster
        /**
         * Formatted to 2 decimals with trailing zeros stripped, e.g. 4.0 gives "4" and 2.845 gives
         * "2.85". NaN, infinite, zero or negative values give a blank cell.
         */
        val fNumber = request.fNumber?.takeIf { it.isFinite() && it > 0 }?.let { formatDecimal(it, 2) } ?: ""
        // Only groups that actually reported a master get rows.
        val reportedGroups = request.run.masters.filter { it.ok }
        val reportedKeys = reportedGroups.map { it.group to it.filter }.toSet()
        val allMastersKeys = request.run.masters.map { it.group to it.filter }.toSet()

        // One entry per (group, filter); verdicts without a filter are skipped.
        val verdictsByKey = request.run.ledger
            .filter { it.filter != null }
            .groupBy { it.group to it.filter!! }

        val counted = ArrayList<CountedFrame>()
        var fractionalExposures = 0
        // Blank cells are counted per column over the whole run, so each column gets a single note.
        val blankCells = LinkedHashMap<String, Int>()
        for ((key, listed) in verdictsByKey) {
            val (group, filter) = key
            if (key !in reportedKeys) {
                // A master that exists but is not ok leaves its frames out without this note. The
                // note only appears when no master of the pair is recorded at all.
                if (key !in allMastersKeys && listed.any { it.parseOutcome() in integrated }) {
                    notes += "AstroBin CSV: $group · $filter — frames are recorded as integrated but no master of that group and filter is recorded, so they are left out. This is a bug; please report it with the run's stack-result.json."
                }
                continue
            }
            val groupName = "$group · $filter"
            val byLight = listed.groupBy { it.light }
            var dropsUnnamed = 0
            var unconfirmed = 0
            var noMetadata = 0
            var noExposure = 0
            var noDate = 0
            for ((light, lightListed) in byLight) {
                val outcomes = lightListed.mapTo(LinkedHashSet()) { it.parseOutcome() }
                // One FAILED or REJECTED verdict drops the light, even if another verdict for it
                // says integrated.
                if (ProcessingOutcome.FAILED in outcomes || ProcessingOutcome.REJECTED in outcomes) continue
                // A light the engine neither confirmed nor excluded (e.g. Siril's keep-best) is counted as a
                // member, with a note that AstroBin gets at most this many.
                val integratedInRow = outcomes.any { it in integrated }
                if (!integratedInRow && ProcessingOutcome.UNKNOWN !in outcomes) continue
                val header = request.headersByPath[light]
                if (header == null) {
                    noMetadata++
                    continue
                }
                val exposure = header.exposureSec?.takeIf { it.isFinite() && it > 0 }
                if (exposure == null) {
                    noExposure++
                    continue
                }
                // This is counted only after the header and exposure checks, so the note's number
                // matches the frames that are in rows.
                if (!integratedInRow) dropsUnnamed++
                if (ProcessingOutcome.INTEGRATED_UNCONFIRMED in outcomes) unconfirmed++
                // An undatable frame keeps its row with a blank date.
                val frameDate = CalibrationPlanner.sessionDate(header.dateObs, request.zone)
                if (frameDate == null) noDate++
                val (duration, rounded) = roundExposure(exposure)
                if (rounded) fractionalExposures++
                // Binning is a single 1-4 number, only when XBINNING and YBINNING agree; anything else is blank.
                val binning = header.binX?.takeIf { it == header.binY && it in 1..4 }?.toString() ?: ""
                val gain = header.gain?.toString() ?: ""
                // Rounded to whole degrees, e.g. -10.4 gives "-10". A NaN or infinite SET-TEMP is
                // blank.
                val sensorCooling = header.setTempC?.takeIf { it.isFinite() }?.roundToInt()?.toString() ?: ""
                if (binning.isEmpty()) blankCells.merge("binning", 1, Int::plus)
                if (gain.isEmpty()) blankCells.merge("gain", 1, Int::plus)
                if (sensorCooling.isEmpty()) blankCells.merge("sensorCooling", 1, Int::plus)
                val (filterId, filterOrder) = resolver.resolveAstroBinId(header.filter, filter)
                counted += CountedFrame(
                    group, RowKey(
                        filterOrder = filterOrder,
                        filterKey = FrameMath.normalizeKey(header.filter) ?: "",
                        date = frameDate?.toString() ?: "",
                        filterId = filterId,
                        durationSec = duration.stripTrailingZeros(),
                        binning = binning,
                        gain = gain,
                        sensorCooling = sensorCooling,
                        fNumber = fNumber,
                    )
                )
            }
            if (dropsUnnamed > 0) {
                notes += "AstroBin CSV: $groupName — the engine did not say which frames went into the master (e.g. Siril's keep-best), so $dropsUnnamed frame(s) are counted that may not all be in it. AstroBin gets at most this many."
            }
            if (unconfirmed > 0) {
                notes += "AstroBin CSV: $groupName — PixInsight integrated fewer frames than it was given without naming the ones it dropped, so the count of $unconfirmed may be a few high."
            }
            if (noMetadata > 0) {
                notes += "AstroBin CSV: $groupName — $noMetadata frame(s) had no readable header and are left out."
            }
            if (noExposure > 0) {
                notes += "AstroBin CSV: $groupName — $noExposure frame(s) state no exposure time and are left out (AstroBin requires a duration)."
            }
            if (noDate > 0) {
                notes += "AstroBin CSV: $groupName — $noDate frame(s) have no DATE-OBS; their rows have a blank date."
            }
        }

        if (fractionalExposures > 0) {
            notes += "AstroBin CSV: $fractionalExposures frame(s) have an exposure with more than 4 decimals, which AstroBin cannot hold; it was rounded to 4."
        }

        val blankDefaults = mapOf("binning" to "no equal XBINNING/YBINNING of 1\u20134", "gain" to "no GAIN", "sensorCooling" to "no SET-TEMP")
        for ((column, count) in blankCells) {
            notes += "AstroBin CSV: $column left blank for $count frame(s) (${blankDefaults.getValue(column)})."
        }

        val stamp = StackLogReport.formatStamp(request.run.startedAt)
        val files = ArrayList<CsvFile>()
        for ((group, rowsOfGroup) in counted.groupBy { it.group }) {
            // A group can have ok masters for several filters, possibly in different folders. The
            // first folder in master order is used.
            val where = reportedGroups.filter { it.group == group }.map { Path.of(it.output).parent }.distinct()
            // A group with no folder gets no file. A group with no counted frames never reaches
            // this loop.
            val destination = where.firstOrNull() ?: continue
            if (where.size > 1) notes += "AstroBin CSV: $group's masters landed in ${where.size} folders; its CSV is in $destination."
            // A group without a stem uses its sanitized name.
            files += CsvFile(destination, csvFileName(stamp, request.groupStems[group] ?: FileNameBuilder.sanitize(group)), renderCsv(rowsOfGroup.map { it.key }))
        }

        // A mosaic run also gets one file with the rows of all its panels.
        if (request.mosaicName != null && counted.isNotEmpty()) {
            // If sanitizing leaves nothing, the stem falls back to "mosaic".
            val mosaicStem = FileNameBuilder.sanitize(request.mosaicName).ifEmpty { "mosaic" } + "_all-panels"
            files += CsvFile(request.destination, csvFileName(stamp, mosaicStem), renderCsv(counted.map { it.key }))
        }

        return Output(files, notes.toList())
    }

    // AstroBin holds at most 4 decimals; the flag tells whether the exposure had to be rounded.
    private fun roundExposure(seconds: Double): Pair<BigDecimal, Boolean> {
        val decimal = BigDecimal.valueOf(seconds)
        // BigDecimal.valueOf uses the shortest decimal string of the double, so the scale counts
        // the written decimals, not binary noise.
        return if (decimal.scale() > 4) decimal.setScale(4, RoundingMode.HALF_UP) to true else decimal to false
    }

    private fun formatDecimal(value: Double, scale: Int): String =
        formatDecimal(BigDecimal.valueOf(value).setScale(scale, RoundingMode.HALF_UP))

    private fun formatDecimal(value: BigDecimal): String = value.stripTrailingZeros().toPlainString()

    /**
     * A null stamp is dropped, e.g. "astrobin-acquisition_M31.csv" instead of
     * "astrobin-acquisition_M31_<stamp>.csv".
     */
    private fun csvFileName(stamp: String?, stem: String): String = listOfNotNull("astrobin-acquisition", stem, stamp).joinToString("_") + ".csv"

    private data class CountedFrame(val group: String, val key: RowKey)

    /**
     * AstroBin's filter cell resolved from the registry: the filter's AstroBin id and its registry position,
     * or a blank cell with a note.
     */
    private class FilterResolver(private val registry: List<RegistryFilter>, private val notes: MutableSet<String>) {
        // Registry position and filter by normalized name; when two names normalize alike, the first one wins
        // and a note says so.
        private val filtersByName = LinkedHashMap<String, Pair<Int, RegistryFilter>>()

        init {
            for ((position, filter) in registry.withIndex()) {
                // A later name that normalizes to the same key never replaces the first.
                val key = FrameMath.normalizeKey(filter.name) ?: continue  // a blank name is no name
                val first = filtersByName[key]
                if (first == null) {
                    filtersByName[key] = position to filter
                    continue
                }
                notes += "AstroBin CSV: the Imaging System lists both \"${first.second.name}\" and \"${filter.name}\", which name the same filter; \"${first.second.name}\"'s AstroBin id is used."
            }
        }

        /** The AstroBin id and registry position for [filter], or blank-with-a-note. */
        fun resolveAstroBinId(filter: String?, fallbackName: String): Pair<String, Int> {
            val key = FrameMath.normalizeKey(filter)
            if (key == null) {
                // Frames without a FILTER are one-shot colour: they take the single Osc-role filter that has an id.
                val osc = registry.withIndex().filter { it.value.isOsc && it.value.astrobinId != null }
                if (osc.size == 1) return osc.single().let { it.value.astrobinId.toString() to it.index }
                notes += "AstroBin CSV: frames with no FILTER (one-shot colour) need exactly one Osc-role filter with an AstroBin id on the Imaging System page; found ${osc.size}, so their filter cell is blank."
                // A position equal to the registry size sorts these rows after every registry
                // filter.
                return "" to registry.size
            }
            val hit = filtersByName[key]
            val id = hit?.second?.astrobinId
            if (id == null) {
                val name = hit?.second?.name ?: fallbackName
                notes += "AstroBin CSV: filter \"$name\" has no AstroBin id, so its rows have a blank filter cell. Set it on the Imaging System page (Filters → AstroBin filter)."
                // A registered filter without an id keeps its registry position. An unregistered
                // name sorts last.
                return "" to (hit?.first ?: registry.size)
            }
            return id.toString() to hit!!.first
        }
    }

    /**
     * The CSV text: the required columns always, every other column only when some row has a value for it,
     * then one line per distinct row with its frame count.
     */
    private fun renderCsv(rows: List<RowKey>): String {
        // Equal RowKeys merge into one line, and the count becomes "number". Because false sorts
        // before true, dated rows come before dateless ones. Durations compare numerically.
        val counted =
            rows.groupingBy { it }.eachCount().entries.sortedWith(
                compareBy({ it.key.filterOrder }, { it.key.filterKey }, { it.key.filterId }, { it.key.date.isEmpty() }, { it.key.date }, { it.key.durationSec }, { it.key.binning }, { it.key.gain }, { it.key.sensorCooling }, { it.key.fNumber })
            )
        val header =
            listOf("date", "filter", "duration", "number", "binning", "gain", "sensorCooling", "fNumber").filter {
                // The optional columns are dropped when every row is blank for them. For example,
                // fNumber appears only when the f-number is set.
                it in setOf("date", "filter", "duration", "number") || counted.any { e -> value(it, e.key, e.value).isNotEmpty() }
            }
        val sb = StringBuilder()
        sb.append(header.joinToString(",")).append('\n')
        counted.forEach { sb.append(header.joinToString(",") { column -> cell(it.key, it.value, column) }).append('\n') }
        return sb.toString()
    }

    private fun cell(row: RowKey, count: Int, column: String): String = value(column, row, count)

    /**
     * The header only lists columns handled here, so the error branch is never reached from
     * renderCsv.
     */
    private fun value(column: String, row: RowKey, count: Int): String = when (column) {
        "date" -> row.date
        "filter" -> row.filterId
        "duration" -> formatDecimal(row.durationSec)
        "binning" -> row.binning
        "gain" -> row.gain
        "sensorCooling" -> row.sensorCooling
        "fNumber" -> row.fNumber
        "number" -> count.toString()
        else -> error(column)
    }
}
