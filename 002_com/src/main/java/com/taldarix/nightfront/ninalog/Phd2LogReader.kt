package com.taldarix.nightfront.ninalog

import java.io.BufferedReader
import java.io.InputStreamReader
import java.nio.charset.StandardCharsets
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeParseException
import kotlin.math.abs
import kotlin.math.roundToLong

/**
 * Parses PHD2 guide logs. Each `Guiding Begins` … `Guiding Ends` run is one guide session.
 *
 *  - Tolerant by construction: any line that cannot be understood is skipped and counted. An
 *    unreadable timestamp drops the *session*; a damaged row drops the *row*.
 *  - Strings stay strings: mount models and equipment profiles are identifiers, never numbers.
 *
 * Each session keeps only the header fields a planner displays (equipment profile, pixel scale,
 * binning, focal length, exposure, mount, pointing and pier side); every other header line is
 * ignored.
 */
object Phd2LogReader {

    /** `2026-07-21 22:30:29`, in local time. */
    private val TIMESTAMP_FORMAT: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")

    /** Byte-order mark, stripped from the first line. */
    private const val BOM: String = "\uFEFF"

    /** The settle lifecycle as PHD2 logs it: `started`, then `complete` or `failed`. */
    private val SETTLE_REGEX: Regex =
        Regex("^INFO: SETTLING STATE CHANGE, Settling (started|complete|failed)\\b")

    /** `INFO: DITHER by -0.750, -0.800`: the dither offsets in pixels. */
    private val DITHER_REGEX: Regex = Regex("^INFO: DITHER by (-?[\\d.]+), (-?[\\d.]+)")

    /** PHD2's pixel-scale header line; binning and focal length are optional. */
    private val PIXEL_SCALE_REGEX: Regex =
        Regex("^Pixel scale = ([\\d.]+) arc-sec/px(?:, Binning = (\\d+))?(?:, Focal length = ([\\d.]+) mm)?")

    private val RA_REGEX: Regex = Regex("\\bRA = (-?[\\d.]+) hr")
    private val DEC_REGEX: Regex = Regex("\\bDec = (-?[\\d.]+) deg")
    private val ALT_REGEX: Regex = Regex("\\bAlt = (-?[\\d.]+) deg")
    private val PIER_SIDE_REGEX: Regex = Regex("\\bPier side = (\\w+)")

    // region Parsing
    /**
     * Parses a PHD2 guide log from a [FileStreamSource], one line at a time, so the raw lines
     * are never held together. [progress] is notified every 16384 lines.
     */
    fun parse(source: FileStreamSource, progress: FractionRange): Phd2LogRead {
        val scanner = LogScanner(source.name)
        BufferedReader(InputStreamReader(source.opener(), StandardCharsets.UTF_8), 65536).use { reader ->
            var first = true
            var lineNumber = 0
            reader.forEachLine { line ->
                val text = if (first) {
                    first = false
                    // A byte-order mark can only lead the first line.
                    line.removePrefix(BOM)
                } else {
                    line
                }
                if ((++lineNumber and 0x3FFF) == 0) progress.reached(0.0)
                // One line at a time, lazily: the whole file is never resident. Blank lines are
                // handled in consumeLine.
                scanner.consumeLine(text)
            }
        }
        return scanner.finish()
    }

    /**
     * Surrounding whitespace is ignored. Any other mismatch yields null rather than an exception.
     */
    fun parseTimestamp(text: String): LocalDateTime? = try {
        LocalDateTime.parse(text.trim(), TIMESTAMP_FORMAT)
    } catch (error: DateTimeParseException) {
        null
    }

    /**
     * Splits one CSV line, honouring double-quoted fields and doubled quotes inside them, so a
     * comma inside quotes does not split the field.
     */
    fun splitCsvLine(line: String): List<String> {
        val fields = ArrayList<String>(20)
        val field = StringBuilder()
        var quoted = false
        var index = 0
        while (index < line.length) {
            val char = line[index]
            when {
                quoted -> when {
                    char != '"' -> field.append(char)
                    // Inside quotes, "" stands for one quote. So "a""b",c gives [a"b, c].
                    index + 1 < line.length && line[index + 1] == '"' -> {
                        field.append('"')
                        index++
                    }
                    else -> quoted = false
                }
                // A quote opens quoting even in the middle of a field. The quote itself is not
                // kept.
                char == '"' -> quoted = true
                char == ',' -> {
                    fields.add(field.toString())
                    field.setLength(0)
                }
                else -> field.append(char)
            }
            index++
        }
        // The last field is always added. An empty line gives [""], and a trailing comma gives a
        // trailing empty field.
        fields.add(field.toString())
        return fields
    }

    private fun parseFiniteDouble(text: String?): Double? {
        val value = text?.trim()?.toDoubleOrNull() ?: return null
        return value.takeIf { abs(it) <= Double.MAX_VALUE }
    }
    // endregion

    // region One session under construction

    /** A dither as it is being assembled, with the settle that followed it, if any. */
    private class Dither(
        val ditherX: Double,
        val ditherY: Double,
        val ditherXPixels: Double?,
        val ditherYPixels: Double?,
        val span: TimeSpan,
    ) {
        var settle: SettleRecord? = null
        fun toRecord(): Phd2Dither = Phd2Dither(ditherX, ditherY, ditherXPixels, ditherYPixels, span.toRecord(), settle?.toRecord())
    }

    /** An unbroken run of dropped frames. */
    private class SampleRun(val lastGoodAt: LocalDateTime?) {
        val samples = ArrayList<Phd2DroppedFrame>()
        var end: LocalDateTime? = null
        fun toRecord(): Phd2StarLoss = Phd2StarLoss(samples.toList(), lastGoodAt, end)
    }

    /** Where the scanner is in the log's structure. */
    private enum class ParseState {
        OUTSIDE,
        HEADER,
        ROWS,
        CALIBRATION,
    }

    /** A span from a start time to an end set later, if ever. */
    private class TimeSpan(private val start: LocalDateTime) {
        var end: LocalDateTime? = null
        fun toRecord(): Phd2Bracket = Phd2Bracket(start, end)
    }

    /** A settle as it is being assembled. */
    private class SettleRecord(private val span: TimeSpan, private val afterDither: Boolean) {
        var end: TimeSpan? = null
        var status: SettleOutcome = SettleOutcome.OPEN
        fun toRecord(): Phd2Settle = Phd2Settle(span.toRecord(), end?.toRecord(), status, afterDither)
    }

    /** A settle that started outside a running session, waiting for the next one. */
    private class UnstartedSettle(val since: LocalDateTime?)
    // endregion

    // region The scanner
    /**
     * Consumes a log one line at a time and keeps track of which session is being filled in.
     *
     * Malformed input never throws: what cannot be used is counted in the statistics.
     */
    private class LogScanner(private val fileName: String) {
        private val sessions = ArrayList<Phd2Session>()
        private var current: GuideSession? = null
        private var state: ParseState = ParseState.OUTSIDE

        // Counting statistics across the whole file.
        private var logCount = 0
        private var abortedSessions = 0
        private var calibrationCount = 0
        private var orphanGuideEnds = 0
        private var orphanRows = 0
        private var malformedLines = 0
        private var abandonedSettles = 0
        private var unknownInfoLines = 0
        private var pendingSettle: UnstartedSettle? = null

        fun consumeLine(raw: String) {
            // Only trailing whitespace is removed. Header lines are trimmed again in
            // parseHeaderLine.
            val line = raw.trimEnd()
            if (line.isEmpty()) return
            when {
                // A new log section begins.
                line.startsWith("PHD2 version ") && "Log enabled at" in line -> {
                    // A pending settle must be flushed before the session closes, or it would leak
                    // into the next log.
                    flushPendingSettle()
                    finishSession()
                    state = ParseState.OUTSIDE
                    logCount++
                }
                line.startsWith("Log closed at") -> {
                    flushPendingSettle()
                    finishSession()
                    state = ParseState.OUTSIDE
                }
                // Summary lines carry nothing a session uses.
                line.startsWith("Log Summary:") -> Unit
                line.startsWith("Guiding Begins at ") -> startGuiding(line)
                line.startsWith("Guiding Ends at ") -> endGuiding(line)
                line.startsWith("Calibration Begins at ") -> {
                    flushPendingSettle()
                    finishSession()
                    state = ParseState.CALIBRATION
                    calibrationCount++
                }
                // This is checked before the INFO and digit branches, so calibration rows are
                // never read as guide rows.
                state == ParseState.CALIBRATION ->
                    when {
                        line.startsWith("Calibration complete") ||
                            line.startsWith("Calibration failed") ->
                            state = ParseState.OUTSIDE
                        // INFO lines still count during calibration, except star loss there.
                        line.startsWith("INFO:") &&
                            !line.startsWith("INFO: STAR LOST during calibration") -> handleInfo(line)
                        else -> Unit // calibration rows and other content
                    }
                line.startsWith("INFO:") -> handleInfo(line)
                // line is never empty here because of the check above. Any line starting with a
                // digit is a data row.
                line[0].isDigit() -> addRow(line)
                state == ParseState.HEADER ->
                    if (line.startsWith("Frame,Time,mount")) {
                        state = ParseState.ROWS
                    } else {
                        current?.parseHeaderLine(line)
                    }
                // Unrecognised text is only counted inside the row block. Outside a session it is
                // silently ignored.
                state == ParseState.ROWS -> malformedLines++
            }
        }

        private fun flushPendingSettle() {
            if (pendingSettle != null) abandonedSettles++
            pendingSettle = null
        }

        private fun startGuiding(line: String) {
            // A session without its Guiding Ends line is closed as it stands.
            finishSession()
            // An unreadable start drops the whole session. Any settle waiting for it is counted as
            // abandoned.
            val startTime = parseTimestamp(line.removePrefix("Guiding Begins at "))
            if (startTime == null) {
                flushPendingSettle()
                malformedLines++
                state = ParseState.OUTSIDE
                return
            }
            val session = GuideSession(fileName, startTime)
            pendingSettle?.let { session.addUnstartedSettle(it.since) }
            pendingSettle = null
            current = session
            state = ParseState.HEADER
        }

        private fun finishSession() {
            val session = current ?: return
            // A session that never saw its Guiding Ends is still kept, but counted as aborted.
            if (!session.isFinished) abortedSessions++
            sessions.add(session.toSession())
            current = null
        }

        private fun endGuiding(line: String) {
            val endTime = parseTimestamp(line.removePrefix("Guiding Ends at "))
            val session = current
            when {
                // No open session to end.
                session == null || session.isFinished -> {
                    orphanGuideEnds++
                    // The timestamp still closes the spans of the last session.
                    if (session != null && endTime != null) session.advanceTo(endTime)
                }
                endTime == null -> malformedLines++
                else -> {
                    session.markFinished(endTime)
                    state = ParseState.OUTSIDE
                }
            }
        }

        private fun addRow(line: String) {
            val session = current
            if (session == null || session.isFinished) {
                orphanRows++
                return
            }
            // Rows without a preceding column-header line still end the header.
            if (state == ParseState.HEADER) state = ParseState.ROWS
            if (!session.parseDataRow(line)) malformedLines++
        }

        private fun handleInfo(line: String) {
            val session = current // null between sessions, so every branch checks it.
            SETTLE_REGEX.find(line)?.let { match ->
                val outcome = match.groupValues[1]
                when {
                    outcome == "started" && session != null && !session.isFinished ->
                        session.beginSettle()
                    outcome == "started" -> {
                        // Kept for the next session, which begins inside this settle.
                        flushPendingSettle()
                        // since is the latest time of the session just closed, or null if no
                        // session exists yet.
                        pendingSettle = UnstartedSettle(session?.lastTime)
                    }
                    // A finished session may still close its open settle. The span opened here is
                    // later closed by a stray Guiding Ends.
                    session == null || !session.endSettle(failed = outcome == "failed") ->
                        // No open settle to end.
                        abandonedSettles++
                }
                return
            }
            DITHER_REGEX.find(line)?.let { match ->
                val ditherX = parseFiniteDouble(match.groupValues[1])
                val ditherY = parseFiniteDouble(match.groupValues[2])
                if (session == null || session.isFinished) {
                    // A dither with no running session is counted with the abandoned settles, not
                    // as malformed.
                    abandonedSettles++
                } else if (ditherX == null || ditherY == null) {
                    malformedLines++
                } else {
                    session.addDither(ditherX, ditherY)
                }
                return
            }
            when {
                line.startsWith("INFO: SET LOCK POSITION") -> Unit
                else -> unknownInfoLines++
            }
        }

        /**
         * Closes whatever was being read (a truncated file's open session is still a session)
         * and seals the result.
         */
        fun finish(): Phd2LogRead {
            flushPendingSettle()
            finishSession()
            return Phd2LogRead(
                fileName,
                sessions.toList(),
                Phd2ParseStats(
                    logCount, sessions.size, abortedSessions, calibrationCount, orphanGuideEnds,
                    orphanRows, malformedLines, abandonedSettles, unknownInfoLines,
                ),
            )
        }
    }
    // endregion

    // region The session under construction
    private class GuideSession(private val fileName: String, private val startTime: LocalDateTime) {
        // Header fields; the first value of each is kept.
        private var equipmentProfile: String? = null
        private var pixelScale: Double? = null
        private var binning: Int? = null
        private var focalLength: Double? = null
        private var exposure: String? = null
        private var mount: String? = null
        private var raHours: Double? = null
        private var decDegrees: Double? = null
        private var altDegrees: Double? = null
        private var pierSide: String? = null

        private var endTime: LocalDateTime? = null
        private var finished = false

        // Time of the latest event; it never moves backwards.
        var lastTime: LocalDateTime = startTime
            private set
        private var lastBreakAt: LocalDateTime? = null
        private var lastFrame: Int? = null

        private val samples = ArrayList<Phd2Frame>()
        private val drops = ArrayList<Phd2DroppedFrame>()
        private val sampleRuns = ArrayList<SampleRun>()
        private var currentRun: SampleRun? = null
        private val ditherEvents = ArrayList<Dither>()
        private val settles = ArrayList<SettleRecord>()
        private var currentSettle: SettleRecord? = null
        private var pendingDither: Dither? = null
        /** Time spans awaiting their closing timestamp. */
        private val openSpans = ArrayList<TimeSpan>()

        val isFinished: Boolean get() = finished

        private fun openSpan(): TimeSpan {
            // An INFO line carries no time of its own here, so its span starts at the latest event
            // time.
            val span = TimeSpan(lastTime)
            openSpans.add(span)
            return span
        }

        /** Closes every open span at [time], or at the latest time if [time] is earlier. */
        fun advanceTo(time: LocalDateTime) {
            // Time never moves backwards. With lastTime 22:30:10 and time 22:30:05, spans close at
            // 22:30:10.
            val closing = if (time.isBefore(lastTime)) lastTime else time
            for (span in openSpans) span.end = closing
            openSpans.clear()
            lastTime = closing
        }

        fun markFinished(time: LocalDateTime) {
            advanceTo(time)
            endTime = time
            finished = true
        }

        /** The pixel scale, used only when both it and the focal length are positive. */
        val validPixelScale: Double?
            get() {
                val scale = pixelScale ?: return null
                // A missing focal length counts as zero, so no pixel scale is reported.
                return scale.takeIf { it > 0.0 && (focalLength ?: 0.0) > 0.0 }
            }

        fun parseHeaderLine(line: String) {
            val text = line.trim()
            when {
                text.startsWith("Equipment Profile = ") -> if (equipmentProfile == null)
                    equipmentProfile = text.removePrefix("Equipment Profile = ").trim().ifEmpty { null }
                // If the regex fails, pixelScale stays null and a later line may try again. Absent
                // optional groups yield "", which parses to null.
                text.startsWith("Pixel scale = ") -> if (pixelScale == null) PIXEL_SCALE_REGEX.find(text)?.let {
                    pixelScale = parseFiniteDouble(it.groupValues[1])
                    binning = it.groupValues[2].toIntOrNull()
                    focalLength = parseFiniteDouble(it.groupValues[3])
                }
                text.startsWith("Exposure = ") -> if (exposure == null)
                    exposure = text.removePrefix("Exposure = ").trim().ifEmpty { null }
                text.startsWith("Mount = ") -> if (mount == null)
                    // Only the text before the first comma is kept as the mount.
                    mount = text.removePrefix("Mount = ").substringBefore(',').trim().ifEmpty { null }
                // All four pointing fields are keyed on raHours. If RA is unreadable, a later RA
                // line re-reads all of them.
                text.startsWith("RA = ") -> if (raHours == null) {
                    raHours = parseFiniteDouble(RA_REGEX.find(text)?.groupValues?.get(1))
                    decDegrees = parseFiniteDouble(DEC_REGEX.find(text)?.groupValues?.get(1))
                    altDegrees = parseFiniteDouble(ALT_REGEX.find(text)?.groupValues?.get(1))
                    pierSide = PIER_SIDE_REGEX.find(text)?.groupValues?.get(1)
                }
                else -> Unit
            }
        }

        /** @return false on a line too damaged to trust (the caller counts it as malformed). */
        fun parseDataRow(line: String): Boolean {
            val fields = splitCsvLine(line)
            // Index 17 is read unconditionally. Field 18, the lost reason, is optional and read
            // with getOrNull.
            if (fields.size < 18) return false
            val frame = fields[0].trim().toIntOrNull() ?: return false
            val seconds = parseFiniteDouble(fields[1]) ?: return false
            if (seconds < 0.0) return false
            // Elapsed seconds are converted to nanoseconds after the session start. For example,
            // 12.5 s becomes 12,500,000,000 ns.
            val timestamp = startTime.plusNanos((seconds * 1e9).roundToLong())

            val kind = fields[2].trim()
            val settling = currentSettle != null
            // Frame number of the previous row, if that row was a DROP.
            val predecessor = lastFrame
            // Cleared by whatever this row turns out to be (DROP included), but only *after* the
            // value above was read.
            lastFrame = null
            if (kind == "DROP") {
                val starError = fields[17].trim().toIntOrNull()
                val dropped = Phd2DroppedFrame(
                    number = frame,
                    at = timestamp,
                    timeSec = seconds,
                    code = starError,
                    reason = Phd2StarLoss.describeCause(starError, errorText = fields.getOrNull(18)),
                    starMass = parseFiniteDouble(fields[15]),
                    snr = parseFiniteDouble(fields[16]),
                    settling = settling,
                )
                // A new run records the last non-predicted row's time as its last good moment.
                // That time is null if no such row has come yet in this session.
                val run = currentRun ?: SampleRun(lastBreakAt).also {
                    currentRun = it
                    sampleRuns.add(it)
                }
                run.samples.add(dropped)
                drops.add(dropped)
                // This lets the next row detect a repeat of this frame number.
                lastFrame = frame
            } else {
                val dx = parseFiniteDouble(fields[5]) ?: return false
                val dy = parseFiniteDouble(fields[6]) ?: return false
                val scale = validPixelScale
                // Without a usable pixel scale there are no converted values.
                val dxArcsec = scale?.let { dx * it }
                val dyArcsec = scale?.let { dy * it }
                // A row counts as predicted only when the row just before it was a DROP with the
                // same frame number (e.g. DROP 41 then 41). Such a row does not end the current
                // star-loss run.
                val predicted = predecessor != null && predecessor == frame
                val starMass = parseFiniteDouble(fields[15])
                val snr = parseFiniteDouble(fields[16])
                val starError = fields[17].trim().toIntOrNull()
                samples.add(
                    Phd2Frame(
                        frame, timestamp, seconds, kind, dx, dy, dxArcsec, dyArcsec,
                        starMass, snr, starError, settling, predicted,
                    ),
                )
                // Any other row ends the run. Its time becomes the run's end and also the
                // last-good time for the next run.
                if (!predicted) {
                    currentRun?.let { it.end = timestamp }
                    currentRun = null
                    lastBreakAt = timestamp
                }
            }
            // A dither pairs only with a settle that starts before the next row.
            pendingDither = null
            advanceTo(timestamp)
            return true
        }

        /** @return false when no settle was open — the line belongs to nothing. */
        fun endSettle(failed: Boolean): Boolean {
            val record = currentSettle ?: return false
            // The end is a span closed by the next event.
            record.end = openSpan()
            record.status = if (failed) SettleOutcome.FAILED else SettleOutcome.COMPLETE
            currentSettle = null
            return true
        }

        /** A second dither before the first settles supersedes its (not yet paired) pairing. */
        fun addDither(dx: Double, dy: Double) {
            val scale = validPixelScale
            val dither = Dither(
                dx, dy, ditherXPixels = scale?.let { dx * it }, ditherYPixels = scale?.let { dy * it },
                span = openSpan(),
            )
            ditherEvents.add(dither)
            pendingDither = dither
        }

        fun beginSettle() {
            // afterDither is true only when a dither came since the last row. That dither then
            // points back to this settle.
            val record = SettleRecord(openSpan(), afterDither = pendingDither != null)
            pendingDither?.settle = record
            pendingDither = null
            settles.add(record)
            currentSettle = record
        }

        fun addUnstartedSettle(start: LocalDateTime?) {
            // The settle began before this session: its start is clamped to the session start,
            // and its start span ends there.
            val span = TimeSpan(start?.takeIf { !it.isAfter(startTime) } ?: startTime)
            span.end = startTime
            val record = SettleRecord(span, afterDither = false)
            settles.add(record)
            currentSettle = record
        }

        fun toSession(): Phd2Session = Phd2Session(
            file = fileName,
            begin = startTime,
            end = endTime,
            profile = equipmentProfile,
            pixelScaleArcsecPerPx = validPixelScale,
            binning = binning,
            focalLengthMm = focalLength,
            exposure = exposure,
            mount = mount,
            raHours = raHours,
            decDeg = decDegrees,
            altDegAtBegin = altDegrees,
            pierSide = pierSide,
            frames = samples.toList(),
            dropped = drops.toList(),
            starLosses = sampleRuns.map(SampleRun::toRecord),
            dithers = ditherEvents.map(Dither::toRecord),
            settles = settles.map(SettleRecord::toRecord),
        )
    }
    // endregion
}
