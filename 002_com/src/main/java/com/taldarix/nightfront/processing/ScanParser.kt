package com.taldarix.nightfront.processing

import com.taldarix.nightfront.app.RunStatus
import java.nio.ByteBuffer
import java.nio.charset.CharacterCodingException
import java.nio.charset.CodingErrorAction
import java.nio.charset.StandardCharsets
import java.time.Instant
import kotlin.math.abs
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonBuilder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject

/**
 * Pure conversions between scanned frames and JSONL lines, and the parsing of those lines.
 */
object ScanParser {
    val json = Json { configureJson(this) }

    private fun configureJson(b: JsonBuilder) {
        b.c(true)
        b.d(true)
        b.a(true)
        b.b(false)
    }

    /** One JSONL object line: its value (exactly one of the two line types) and its raw text. */
    class LineEntry(val line: Any, val text: String)

    /**
     * The parsed lines of one JSONL file, keyed by `dateObsMillis` (a later line with the
     * same key replaces an earlier one), plus how many lines could not be decoded or parsed.
     */
    data class Contents(
        val headers: Map<Long, SubHeaderLine> = emptyMap(),
        val measured: Map<Long, SubMeasuredLine> = emptyMap(),
        val ignored: Int = 0,
    )

    /**
     * Parses [bytes] into its line sets. Lines decode by their `type`; a line with no
     * known type counts as ignored.
     */
    fun parseContents(bytes: ByteArray): Contents =
        LineParser().apply { feed(bytes, 0) }.contents()

    /**
     * Like [parseContents] from [offset], but as the kept lines with their trimmed raw text
     * in file order, plus the count of ignored lines.
     */
    fun parseLines(bytes: ByteArray, offset: Int = 0): Pair<List<LineEntry>, Int> {
        val parser = LineParser()
        parser.feed(bytes, offset)
        return parser.lines() to parser.ignored
    }

    private class LineParser {
        private val headers = HashMap<Long, SubHeaderLine>()
        private val measured = HashMap<Long, SubMeasuredLine>()
        var ignored = 0
            private set

        /** Splits [bytes] from [offset] at each `\n` and parses every line. */
        fun feed(bytes: ByteArray, offset: Int) {
            // With REPORT, bad bytes throw instead of becoming replacement characters. The one
            // decoder is reused, and each decode(ByteBuffer) call resets it first.
            val decoder = StandardCharsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
            var start = offset
            // The bound is inclusive so the text after the last newline is still parsed; a
            // trailing newline leaves one final empty line, which parseLine skips. An offset past
            // the end parses nothing.
            while (start <= bytes.size) {
                var end = start
                while (end < bytes.size && bytes[end] != '\n'.code.toByte()) end++
                // A non-UTF-8 line counts as ignored instead of failing the whole read.
                val text = try {
                    decoder.decode(ByteBuffer.wrap(bytes, start, end - start)).toString()
                } catch (e: CharacterCodingException) {
                    null
                }
                if (text == null) ignored++ else parseLine(text)
                // Steps past the newline; after the last line this is bytes.size + 1, which ends
                // the loop.
                start = end + 1
            }
        }

        fun parseLine(line: String) {
            val text = line.trim()
            // Blank lines are skipped without counting as ignored.
            if (text.isEmpty()) return
            // Only non-blank lines take a position, ignored ones included, so positions follow
            // file order. A key seen again takes the position and text of its latest line.
            val index = position++
            val entry = runCatching {
                val obj = json.parseToJsonElement(text).jsonObject
                when ((obj["type"] as? JsonPrimitive)?.contentOrNull) {
                    "header" -> json.decodeFromJsonElement(SubHeaderLine.serializer(), obj)
                        .also {
                            headers[it.dateObsMillis] = it
                            // The position is recorded with every map entry, so lines() can use
                            // getValue for each kept key.
                            headerPositions[it.dateObsMillis] = text to index
                        }
                    "measured" -> json.decodeFromJsonElement(SubMeasuredLine.serializer(), obj)
                        .also {
                            measured[it.dateObsMillis] = it
                            measuredPositions[it.dateObsMillis] = text to index
                        }
                    else -> null
                }
            }.getOrNull()
            // Null covers text that is not a JSON object, a missing, non-string or unknown type,
            // and a line that fails to decode, since runCatching catches any exception.
            if (entry == null) ignored++
        }

        private val headerPositions = HashMap<Long, Pair<String, Int>>()
        private val measuredPositions = HashMap<Long, Pair<String, Int>>()
        private var position = 0

        fun contents(): Contents = Contents(headers, measured, ignored)

        fun lines(): List<LineEntry> {
            val entries = ArrayList<Pair<Int, LineEntry>>(headers.size + measured.size)
            headers.forEach { (millis, line) ->
                val (text, index) = headerPositions.getValue(millis)
                entries += index to LineEntry(line, text)
            }
            measured.forEach { (millis, line) ->
                val (text, index) = measuredPositions.getValue(millis)
                entries += index to LineEntry(line, text)
            }
            // Sorting by position restores file order across the two maps.
            entries.sortBy { it.first }
            return entries.map { it.second }
        }
    }

    data class Append(val written: Int, val undated: Int, val error: String? = null)

    /** Resolves a stable target id from a target id and/or a display name against known targets. */
    class TargetLookup(targets: List<Named>) {
        private val names: Set<String> = targets.mapNotNull { it.targetId }.toHashSet()
        private val panelsByKey = targets
            .groupBy { RunStatus.collapseWhitespace(it.displayName) }

        data class Named(val targetId: String?, val displayName: String)

        /**
         * [targetId] when it is one of the known targets; else, by the whitespace-collapsed
         * [displayName], the id of the one target with that name, or `name:` plus the name.
         * Without a usable name, [targetId] as given.
         */
        fun resolve(targetId: String?, displayName: String?): String? = when {
            /**
             * A known id wins over the name; an unknown id comes back as given only when there is
             * no usable name.
             */
            targetId != null && targetId in names -> targetId
            displayName != null -> {
                val key = RunStatus.collapseWhitespace(displayName)?.ifEmpty { null }
                when {
                    // With no target of that name, several targets sharing it, or the one match
                    // having no id, the result is the `name:` form.
                    key != null -> panelsByKey[key]?.singleOrNull()?.targetId ?: ("name:$key")
                    else -> targetId
                }
            }
            else -> targetId
        }

        companion object {
            private val EMPTY = TargetLookup(emptyList())
            fun empty(): TargetLookup = EMPTY
        }
    }

    /** The panels of one project's target, grouped under their mosaic when there is one. */
    data class TargetGroup(val mosaicId: String?, private val panels: List<Panel>) {

        data class Panel(val displayName: String, val targetId: String?)

        /** The single panel's target id, else that of the one panel whose name matches [objectName]. */
        fun targetIdFor(objectName: String?): String? {
            /**
             * A lone panel answers for any name, even a different one or null, and may give a null
             * id.
             */
            panels.singleOrNull()?.let { return it.targetId }
            if (objectName != null) {
                val key = RunStatus.collapseWhitespace(objectName)?.ifEmpty { null }
                if (key != null) {
                    // Null when no panel or several panels match the name.
                    return panels
                        .singleOrNull { RunStatus.collapseWhitespace(it.displayName) == key }
                        ?.targetId
                }
            }
            return null
        }

        companion object {
            /**
             * The group for [projectId] among [records]; when its first record has a mosaic,
             * all of [allRecords] in that mosaic (falling back to the project's own records).
             */
            fun of(
                projectId: String?,
                records: List<TargetCatalog.Record>,
                allRecords: List<TargetCatalog.Record>,
            ): TargetGroup? {
                if (projectId == null) return null
                val matching = records.filter { it.projectId == projectId }
                if (matching.isEmpty()) return null
                // The mosaic comes from the first matching record only; other records of the
                // project may carry another.
                val mosaicId = matching.first().mosaicId
                val members = if (mosaicId == null) {
                    matching
                } else {
                    // Falls back to the project's own records when allRecords holds none of that
                    // mosaic.
                    allRecords.filter { it.mosaicId == mosaicId }.ifEmpty { matching }
                }
                return TargetGroup(mosaicId, members.map { Panel(it.displayName, it.targetId) })
            }
        }
    }

    data class ScannedSub(
        val header: FrameHeader,
        val projectId: String?,
        val target: TargetGroup?,
        val rejected: Boolean,
    )

    /** Every target id and mosaic id that [records] carry. */
    fun knownIds(records: List<TargetCatalog.Record>): Set<String> =
        records.flatMapTo(HashSet()) { listOfNotNull(it.targetId, it.mosaicId) }

    /** The header line for [sub], or null when its header has no observation date. */
    fun toHeaderLine(sub: ScannedSub): SubHeaderLine? {
        val header = sub.header
        val dateObs = header.dateObs ?: return null
        // A header without conditions still gives a line, its condition fields taken from
        // Conditions().
        val conditions = header.conditions ?: Conditions()
        return SubHeaderLine(
            dateObsMillis = dateObs.toEpochMilli(),
            projectId = sub.projectId,
            targetId = sub.target?.targetIdFor(header.objectName),
            mosaicId = sub.target?.mosaicId,
            objectName = cleanText(header.objectName),
            dateAvgMillis = conditions.dateAvg?.toEpochMilli(),
            exposure = header.exposure,
            filter = cleanText(header.filter),
            gain = header.gain,
            offset = header.offset,
            sensorTemp = header.sensorTemp,
            raDeg = finiteOrNull(conditions.raDeg),
            decDeg = finiteOrNull(conditions.decDeg),
            siteLatDeg = finiteOrNull(conditions.siteLatDeg),
            siteLongDeg = finiteOrNull(conditions.siteLongDeg),
            centAltDeg = finiteOrNull(conditions.centAltDeg),
            airmass = finiteOrNull(conditions.airmass),
            mpsas = finiteOrNull(conditions.mpsas),
            skyBrightness = finiteOrNull(conditions.skyBrightness),
            pedestal = finiteOrNull(conditions.pedestal),
            rejected = sub.rejected,
        )
    }

    /**
     * The measured lines for the measured ones of [frames], plus how many measured frames
     * gave no line (no observation date).
     */
    fun toMeasuredLines(
        frames: List<FrameIndex.Frame>,
        source: String?,
        measurer: Measurer,
        projectId: String?,
        target: TargetGroup?,
        note: String?,
        objectNameAt: (Long) -> String?,
    ): Pair<List<SubMeasuredLine>, Int> {
        val measuredFrames = frames.mapNotNull { frame -> frame.measurement?.let { frame to it } }
        val lines = measuredFrames.mapNotNull { (frame, measurement) ->
            val objectName = frame.dateObs?.toEpochMilli()?.let { objectNameAt(it) }
            toMeasuredLine(
                frame.dateObs,
                measurement,
                source,
                measurer,
                projectId,
                target?.targetIdFor(objectName),
                target?.mosaicId,
                objectName,
                note,
            )
        }
        // toMeasuredLine returns null only without a date, so the difference counts the undated
        // frames: 5 measured frames giving 4 lines make 1.
        return lines to (measuredFrames.size - lines.size)
    }

    /** The measured line for one frame, or null without an observation date. */
    fun toMeasuredLine(
        dateObs: Instant?,
        measurement: FrameMeasurement,
        source: String?,
        measurer: Measurer,
        projectId: String?,
        targetId: String?,
        mosaicId: String?,
        objectName: String?,
        note: String?,
    ): SubMeasuredLine? {
        if (dateObs == null) return null
        return SubMeasuredLine(
            dateObsMillis = dateObs.toEpochMilli(),
            projectId = projectId,
            targetId = targetId,
            mosaicId = mosaicId,
            objectName = cleanText(objectName),
            source = source,
            measurerId = measurer.id,
            hfr = finiteOrNull(measurement.hfr),
            fwhm = finiteOrNull(measurement.fwhm),
            eccentricity = finiteOrNull(measurement.eccentricity),
            starCount = measurement.starCount,
            background = finiteOrNull(measurement.background),
            noise = finiteOrNull(measurement.noise),
            snr = finiteOrNull(measurement.snr),
            peak = finiteOrNull(measurement.peak),
            method = measurement.method,
            note = note?.trim()?.ifEmpty { null },
        )
    }

    /** [value] when finite, else null. */
    private fun finiteOrNull(value: Double?): Double? =
        value?.takeIf { abs(it) <= Double.MAX_VALUE }

    /** [text] with whitespace collapsed, or null when that leaves nothing. */
    private fun cleanText(text: String?): String? =
        text?.let { RunStatus.collapseWhitespace(it) }?.ifEmpty { null }
}
