/*
 * Turns single lines of a pipe-separated capture log into typed log entries, without reading files
 * or keeping state between calls. parseLogLine splits a line into timestamp, level, source file,
 * member and message. parseEvent keeps only the (source file, member) pairs it lists, parses the
 * timestamp and hands the message to one per-format parser. Most of those parsers return a
 * SequencedEntry carrying a two-letter kind code, a text key and a lambda that builds the concrete
 * event from a sequence number, while sequence-item lines become session, file, index,
 * transaction, timestamp or update entries. The public helpers for camera settings, filters,
 * coordinates and target names work on bare message strings, and parseEvent does not call them.
 */
package com.taldarix.nightfront.ninalog

import com.taldarix.nightfront.app.GeoPoint
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter

/**
 * Pure text-to-event translation of NINA log lines, one line at a time and with no file
 * access. Dispatches on the line's (source file, member) pair to the few message formats
 * worth recording and returns null for everything else.
 */
object NightLogParser {

    /**
     * Transition lines say "state changed to Safe". The trailing word boundary keeps "Safe" from
     * matching the start of a longer word such as "Safety".
     */
    private val safetyChangedPattern = Regex("state changed to (Safe|Unsafe)\\b")
    /**
     * Periodic status lines carry "Status=Safe" or "Status=Unsafe". The leading boundary keeps the
     * pattern from matching inside a longer key such as "LastStatus=".
     */
    private val statusSafePattern = Regex("\\bStatus=(Safe|Unsafe)\\b")
    /**
     * The number group used across these patterns takes an optional minus, a dot or comma decimal
     * part and an optional exponent, so "-12,5" and "1.2e-3" both match. parseDoubleLocale later
     * turns the comma into a dot.
     */
    private val platesolvePattern = Regex(
        "^Platesolve successful: .*Position Angle: (-?\\d+(?:[.,]\\d+)?(?:[eE][-+]?\\d+)?)",
    )
    /**
     * Degrees-minutes-seconds text with the sign in its own group, so "-0° 12' 3.4\"" keeps its
     * sign even though the degree part is zero. The groups are sign, degrees, minutes and seconds.
     */
    private const val dmsText =
        "(-?)(\\d+)\u00B0 (\\d+)' (\\d+(?:[.,]\\d+)?)\""
    private val distancePattern = Regex("Distance: $dmsText")
    private val thresholdPattern =
        Regex("Threshold: (-?\\d+(?:[.,]\\d+)?(?:[eE][-+]?\\d+)?)")
    private val rotatorAdjustPattern = Regex(
        "^Adjusted rotator mechanical target to (-?\\d+(?:[.,]\\d+)?(?:[eE][-+]?\\d+)?)",
    )
    private val exposureStartPattern = Regex(
        "^Starting Exposure - Exposure Time: (-?\\d+(?:[.,]\\d+)?(?:[eE][-+]?\\d+)?)s; Filter: ([^;]*);",
    )
    private val focuserMovePattern = Regex("^Moving Focuser to position (-?\\d+)")
    /**
     * Matched case-insensitively, so "success=true" also counts. Group 1 is the success flag and
     * group 2 the settle time in seconds.
     */
    private val ditherEndPattern =
        Regex("DITHER END - Success=(True|False), SettleTime=(-?\\d+(?:[.,]\\d+)?(?:[eE][-+]?\\d+)?)s",
            RegexOption.IGNORE_CASE)
    private val phd2EventPattern = Regex("^PHD2: (\\w+)")
    private val temperaturePattern =
        Regex("Temperature (-?\\d+(?:[.,]\\d+)?(?:[eE][-+]?\\d+)?)")
    /**
     * The groups are verb, optional category (empty string when absent), kind and subject. The
     * subject runs to the end of the message, and callers use matchEntire, so the whole message
     * must fit the pattern.
     */
    private val startFinishPattern = Regex(
        "^(Starting|Finishing) (?:Category: ([^,]*), )?(Item|Container|Trigger): (.*)${'$'}",
    )
    private val itemPattern = Regex("^(?:Category: ([^,]*), )?Item: (.*)${'$'}")
    /**
     * The lazy first group stops at the first " - ", so the trigger name is the text before it and
     * everything after it, dashes included, is the reason.
     */
    private val failedTriggerPattern = Regex("^Failed: Trigger: (.*?) - (.*)${'$'}")
    /**
     * The four numeric groups are, in order, the tolerance, the current angle, the target angle
     * and the relative move. Each is the shared number pattern inlined through a string template.
     */
    private val rotatorToleranceMovePattern =
        Regex("^Rotator not inside tolerance ${"(-?\\d+(?:[.,]\\d+)?(?:[eE][-+]?\\d+)?)"} - Current ${"(-?\\d+(?:[.,]\\d+)?(?:[eE][-+]?\\d+)?)"}\u00B0 / Target: ${"(-?\\d+(?:[.,]\\d+)?(?:[eE][-+]?\\d+)?)"}\u00B0 - Moving rotator relatively by ${"(-?\\d+(?:[.,]\\d+)?(?:[eE][-+]?\\d+)?)"}\u00B0")
    private val rotatorTargetPattern = Regex(
        "^Rotator target position (-?\\d+(?:[.,]\\d+)?(?:[eE][-+]?\\d+)?) adjusted to (-?\\d+(?:[.,]\\d+)?(?:[eE][-+]?\\d+)?)",
    )
    private val systemUtcPattern =
        Regex("System UTC Time: (\\d{4}-\\d{2}-\\d{2}) (\\d{2}:\\d{2}:\\d{2})Z")
    private val exposureTimePattern =
        Regex("ExposureTime (-?\\d+(?:[.,]\\d+)?(?:[eE][-+]?\\d+)?)")
    private val imageTypePattern = Regex("ImageType (\\w+)")
    private val gainPattern = Regex("Gain (-?\\d+)")
    private val offsetPattern = Regex("Offset (-?\\d+)")
    private val binningPattern = Regex("Binning (\\d+x\\d+)")
    /**
     * Anchored to the start or to a preceding ", ", so only a "Filter: " field matches. The lazy
     * value ends at the next ", " or at the end, so "Gain 100, Filter: Ha, Binning 1x1" yields
     * "Ha".
     */
    private val filterPattern = Regex("(?:^|, )Filter: (.*?)(?:, |${'$'})")
    /**
     * Groups 1 to 3 are the RA hours, minutes and seconds, and groups 4 to 7 the Dec sign,
     * degrees, minutes and seconds. Group 8 is the epoch, and group 9 the optional position angle,
     * which is empty when that suffix is missing.
     */
    private val coordinatesPattern = Regex(
        "Coordinates RA: (\\d+):(\\d+):(\\d+(?:[.,]\\d+)?); Dec: (-?)(\\d+)\u00B0 (\\d+)' (\\d+(?:[.,]\\d+)?)\"; Epoch: (\\w+)" +
            "(?:, Position Angle: (-?\\d+(?:[.,]\\d+)?(?:[eE][-+]?\\d+)?)\u00B0)?",
    )
    /**
     * Needs a leading ", ", which extractTargetName prepends, so a message that starts with
     * "Target: " still matches. The lazy name stops at the first " RA: ".
     */
    private val targetPattern = Regex(", Target: (.*?) RA: ")

    /**
     * Splits a log line into its '|'-separated fields (the fifth field is skipped), or null
     * when the line does not have that shape.
     */
    fun parseLogLine(line: String): NinaLogLine? {
        // An ISO date up front and six '|'-separated fields.
        if (line.length < 30 || line[4] != '-' || line[7] != '-' || line[10] != 'T') {
            return null
        }
        val pipe1 = line.indexOf('|')
        // The timestamp field must be at least 19 characters, the length of a seconds-precision
        // ISO local date-time, so a pipe earlier than that rejects the line.
        if (pipe1 < 19) return null
        val pipe2 = line.indexOf('|', pipe1 + 1)
        if (pipe2 < 0) return null
        val pipe3 = line.indexOf('|', pipe2 + 1)
        if (pipe3 < 0) return null
        val pipe4 = line.indexOf('|', pipe3 + 1)
        if (pipe4 < 0) return null
        val pipe5 = line.indexOf('|', pipe4 + 1)
        if (pipe5 < 0) return null
        // The five pipes, found in order, split the line. The field between the fourth and fifth
        // pipe is dropped, and the message is everything after the fifth pipe, so any further
        // pipes stay inside the message.
        val timestamp = line.substring(0, pipe1)
        val level = line.substring(pipe1 + 1, pipe2)
        val sourceFile = line.substring(pipe2 + 1, pipe3)
        val member = line.substring(pipe3 + 1, pipe4)
        val message = line.substring(pipe5 + 1)
        return NinaLogLine(timestamp, level, sourceFile, member, message)
    }

    /** A line's local time, or null when it is not an ISO local date-time. */
    fun parseTimestamp(raw: String): LocalDateTime? = try {
        // ISO_LOCAL_DATE_TIME accepts optional fractional seconds, so both "T21:03:04" and
        // "T21:03:04.1234" endings parse. Any exception during parsing, not only a format
        // mismatch, becomes null.
        LocalDateTime.parse(raw, DateTimeFormatter.ISO_LOCAL_DATE_TIME)
    } catch (e: Exception) {
        null
    }

    /** Qualifies a source line into an event, or null when nothing is worth recording. */
    fun parseEvent(line: String): LogEntry? {
        val parsed = parseLogLine(line) ?: return null
        // The site-save message is checked before the source table, so it is recognised whatever
        // source file and member the line reports.
        if (parsed.message.startsWith("NightFront: NightFront Save Night's Log site: ")) {
            return parseSaveLog(parsed)
        }
        // Only these (source, member) pairs reach timestamp parsing. Any other source ending in
        // "VM.cs" also passes for its "Connect" member, and every member of ImageSaveController.cs
        // passes.
        val qualifies = when (parsed.source) {
            "FocuserMediator.cs" -> parsed.member == "BroadcastSuccessfulAutoFocusRun"
            "RotatorVM.cs" -> parsed.member == "MoveMechanical" || parsed.member == "Connect"
            "AscomTelescope.cs" -> parsed.member == "MeridianFlip" || parsed.member == "CheckMountTime"
            "CenterAndRotate.cs" -> parsed.member == "Execute"
            "DitherStatisticsVM.cs" -> parsed.member == "OnPHD2SettleDone" || parsed.member == "Connect"
            "CameraVM.cs" -> parsed.member == "Capture" || parsed.member == "Connect"
            "CenteringSolver.cs" -> parsed.member == "Center"
            "SequenceItem.cs" -> parsed.member == "Run"
            "PHD2Client.cs" -> parsed.member == "ProcessEvent"
            "SafetyMonitorCondition.cs" -> parsed.member == "InterruptWhenUnsafe" || parsed.member == "Check"
            "SafetyMonitorVM.cs" -> parsed.member == "UpdateMonitorValues" || parsed.member == "Connect"
            "TelescopeVM.cs" -> parsed.member == "SlewAsyncInternal" || parsed.member == "Connect"
            "FocuserVM.cs" -> parsed.member == "MoveFocuserInternal" || parsed.member == "Connect"
            "Sequencer.cs" -> parsed.member == "Start"
            "SequenceTrigger.cs" -> parsed.member == "Run"
            "ImageSolver.cs" -> parsed.member == "Solve"
            "SkyFlat.cs" -> parsed.member == "DetermineExposureTime" || parsed.member == "Execute"
            "ImageSaveController.cs" -> true
            else -> parsed.member == "Connect" && parsed.source.endsWith("VM.cs")
        }
        if (!qualifies) return null
        // A line whose timestamp does not parse is dropped here, after the cheap text checks,
        // instead of producing an entry with no time.
        val time = parseTimestamp(parsed.rawTimestamp) ?: return null
        // Checked before the source dispatch, so a "Connect" line from RotatorVM.cs, CameraVM.cs
        // or another VM source goes to parseConnected and never to that source's own parser.
        if (parsed.member == "Connect") return parseConnected(parsed, time)
        return when (parsed.source) {
            "FocuserMediator.cs" -> parseAutofocus(parsed, time)
            "RotatorVM.cs" -> parseRotatorAdjust(parsed, time)
            "AscomTelescope.cs" -> if (parsed.member == "MeridianFlip") {
                // Meridian-flip lines are recorded verbatim: the full message is both the key and
                // the text of the event.
                LogEntry.SequencedEntry(parsed.rawTimestamp, time, "MF", parsed.message) { seq ->
                    messageEntry(time, parsed, seq)
                }
            } else {
                parseSystemUtc(parsed, time)
            }
            "CenterAndRotate.cs" -> parseRotatorMove(parsed, time)
            "DitherStatisticsVM.cs" -> parseDither(parsed, time)
            "CameraVM.cs" -> parseCameraExposure(parsed, time)
            "CenteringSolver.cs" -> parseCenteringSolver(parsed, time)
            "SequenceItem.cs" -> parseSequenceItem(parsed, time, isTrigger = false)
            "PHD2Client.cs" -> parsePhd2Event(parsed, time)
            "SafetyMonitorCondition.cs" -> if (parsed.member == "Check") {
                parseSafetyState(parsed, time, transition = false)
            } else {
                // The only other member the table lets through for this source is
                // InterruptWhenUnsafe. It is recorded as a safety interrupt carrying the raw
                // message.
                LogEntry.SequencedEntry(parsed.rawTimestamp, time, "SU", parsed.message) { seq ->
                    checkEntry(time, parsed, seq)
                }
            }
            "SafetyMonitorVM.cs" -> parseSafetyState(parsed, time, transition = true)
            "TelescopeVM.cs" -> if (parsed.message.startsWith("Slewing from ")) {
                // Only messages that start a slew count, and that event records just the time.
                // Other telescope lines give null.
                LogEntry.SequencedEntry(parsed.rawTimestamp, time, "SL", parsed.message) { seq ->
                    markerEntry(time, seq)
                }
            } else {
                null
            }
            "FocuserVM.cs" -> parseFocuserMove(parsed, time)
            "Sequencer.cs" -> if (parsed.message.trim().startsWith("Sequence run was cancelled")) {
                // The message is trimmed before the prefix test, so leading spaces do not hide the
                // cancel notice. The notice keeps only the raw and parsed time.
                LogEntry.CancelNotice(parsed.rawTimestamp, time)
            } else {
                null
            }
            "SequenceTrigger.cs" -> parseSequenceItem(parsed, time, isTrigger = true)
            "ImageSolver.cs" -> parsePlateSolve(parsed, time)
            "SkyFlat.cs" -> parseSkyFlat(parsed, time)
            "ImageSaveController.cs" -> parseImageSaved(parsed, time)
            else -> null
        }
    }

    private fun parseSaveLog(parsed: NinaLogLine): LogEntry? {
        val time = parseTimestamp(parsed.rawTimestamp) ?: return null
        val rawSite = parsed.message
            .removePrefix("NightFront: NightFront Save Night's Log site: ").trim()
        // A site text that GeoPoint.parse rejects drops the whole line, because the entry needs
        // latitude and longitude.
        val site = GeoPoint.parse(rawSite) ?: return null
        return LogEntry.SequencedEntry(parsed.rawTimestamp, time, "ST", parsed.message) { seq ->
            saveNightEntry(time, site, seq)
        }
    }

    private fun parseSafetyState(
        parsed: NinaLogLine,
        time: LocalDateTime,
        transition: Boolean,
    ): LogEntry? {
        // The transition flag picks the pattern: true reads the "state changed to" form from
        // SafetyMonitorVM.cs, and false reads the "Status=" form from the condition check. find
        // searches anywhere in the message.
        val match = (if (transition) safetyChangedPattern else statusSafePattern).find(parsed.message)
            ?: return null
        val state = match.groupValues[1]
        val safe = state == "Safe"
        // The key joins a prefix and the captured word, so a change to unsafe gives "T:Unsafe" and
        // a periodic check reporting safe gives "C:Safe". The two kinds stay distinct even when
        // they carry the same state.
        val prefix = if (transition) "T" else "C"
        return LogEntry.SequencedEntry(
            parsed.rawTimestamp, time, "SS", "$prefix:$state",
        ) { seq -> safetyStateEntry(time, safe, transition, seq) }
    }

    private fun parsePlateSolve(parsed: NinaLogLine, time: LocalDateTime): LogEntry? {
        val message = parsed.message
        return when {
            message.startsWith("Platesolve successful") -> {
                // A success line whose position angle is missing or unreadable still gives a
                // successful solve, with a null angle.
                val angle = platesolvePattern.find(message)?.groupValues?.get(1)?.let(::parseDoubleLocale)
                LogEntry.SequencedEntry(parsed.rawTimestamp, time, "PS", message) { seq ->
                    optionalValueEntry(time, angle, seq)
                }
            }
            message.startsWith("Platesolve failed") ->
                LogEntry.SequencedEntry(parsed.rawTimestamp, time, "PF", message) { seq ->
                    emptyValueEntry(time, seq)
                }
            else -> null
        }
    }

    private fun parseCenteringSolver(parsed: NinaLogLine, time: LocalDateTime): LogEntry? {
        val message = parsed.message
        if (!message.startsWith("Centering Solver - ")) return null
        // The last distance on the message is used; the threshold is read from the same message.
        val distanceMatch = distancePattern.findAll(message).lastOrNull() ?: return null
        val degrees = distanceMatch.groupValues[2].toDouble()
        val minutes = distanceMatch.groupValues[3].toDouble()
        val seconds = parseDoubleLocale(distanceMatch.groupValues[4]) ?: return null
        // Converts to decimal degrees. For example, 0° 1' 30" gives 0 + 1/60 + 30/3600 = 0.025,
        // which distanceEntry later multiplies by 60 into 1.5.
        val distance = degrees + minutes / 60.0 + seconds / 3600.0
        // A missing or unreadable threshold becomes null without dropping the entry.
        val threshold = thresholdPattern.find(message)?.groupValues?.get(1)?.let(::parseDoubleLocale)
        return LogEntry.SequencedEntry(parsed.rawTimestamp, time, "CS", message) { seq ->
            distanceEntry(time, distance, threshold, seq)
        }
    }

    private fun parseRotatorAdjust(parsed: NinaLogLine, time: LocalDateTime): LogEntry? {
        // Only messages that begin "Adjusted rotator mechanical target to" count, whatever the
        // member. Other RotatorVM.cs lines give null.
        val match = rotatorAdjustPattern.find(parsed.message) ?: return null
        val value = parseDoubleLocale(match.groupValues[1]) ?: return null
        return LogEntry.SequencedEntry(parsed.rawTimestamp, time, "MT", parsed.message) { seq ->
            thresholdEntry(time, value, seq)
        }
    }

    private fun parseCameraExposure(parsed: NinaLogLine, time: LocalDateTime): LogEntry? {
        // The anchored pattern needs the exposure time with its "s" suffix and a filter field
        // ended by ";". A line missing either gives null.
        val match = exposureStartPattern.find(parsed.message) ?: return null
        val exposureSec = parseDoubleLocale(match.groupValues[1]) ?: return null
        // The filter text is trimmed and an empty one becomes null, so "Filter: ;" records no
        // filter.
        val filter = match.groupValues[2].trim().ifEmpty { null }
        return LogEntry.SequencedEntry(parsed.rawTimestamp, time, "CX", parsed.message) { seq ->
            exposureEntry(time, exposureSec, filter, seq)
        }
    }

    private fun parseSkyFlat(parsed: NinaLogLine, time: LocalDateTime): LogEntry? {
        // Execute lines only mark the start of a run. DetermineExposureTime lines, the other
        // member this source qualifies with, are read below.
        if (parsed.member == "Execute") {
            if (!parsed.message.startsWith("Determining Sky Flat Exposure Time")) return null
            return LogEntry.SequencedEntry(parsed.rawTimestamp, time, "SR", parsed.message) { seq ->
                skyFlatStartEntry(time, seq)
            }
        }
        // Both checks must hold: the message starts with "Exposure too " and also contains
        // "Retrying with". An "Exposure too ..." line without a retry gives null.
        return if (parsed.message.startsWith("Exposure too ") && parsed.message.contains("Retrying with")) {
            LogEntry.SequencedEntry(parsed.rawTimestamp, time, "SF", parsed.message) { seq ->
                skyFlatRetryEntry(time, seq)
            }
        } else {
            null
        }
    }

    private fun parseFocuserMove(parsed: NinaLogLine, time: LocalDateTime): LogEntry? {
        val position = focuserMovePattern.find(parsed.message)
            ?.groupValues?.get(1)?.toIntOrNull() ?: return null
        return LogEntry.SequencedEntry(parsed.rawTimestamp, time, "FM", parsed.message) { seq ->
            focuserPositionEntry(time, position, seq)
        }
    }

    private fun parseDither(parsed: NinaLogLine, time: LocalDateTime): LogEntry? {
        if (parsed.member != "OnPHD2SettleDone") return null
        val match = ditherEndPattern.find(parsed.message) ?: return null
        val settleSec = parseDoubleLocale(match.groupValues[2]) ?: return null
        // The pattern allows a minus sign and exponents, so this check turns a negative or
        // overflowing settle time such as "1e999" into null. "2,5" passes as 2.5.
        if (!settleSec.isFinite() || settleSec < 0) return null
        val success = match.groupValues[1].equals("True", ignoreCase = true)
        return LogEntry.SequencedEntry(parsed.rawTimestamp, time, "DE", parsed.message) { seq ->
            ditherSettleEntry(time, success, settleSec, seq)
        }
    }

    private fun parsePhd2Event(parsed: NinaLogLine, time: LocalDateTime): LogEntry? {
        // The message is trimmed first because the pattern is anchored at its start. The key is
        // only the event word, so two lines with the same word share a key even when the rest of
        // their text differs.
        val match = phd2EventPattern.find(parsed.message.trim()) ?: return null
        val event = match.groupValues[1]
        return LogEntry.SequencedEntry(parsed.rawTimestamp, time, "P2", event) { seq ->
            phd2Entry(time, event, seq)
        }
    }

    private fun parseAutofocus(parsed: NinaLogLine, time: LocalDateTime): LogEntry? {
        // Only autofocus notification messages count. Other broadcast lines from this source give
        // null.
        if (!parsed.message.startsWith("Autofocus notification received")) return null
        val temperature = temperaturePattern.find(parsed.message)
            ?.groupValues?.get(1)?.let(::parseDoubleLocale)
            ?.takeIf { it.isFinite() }
        return LogEntry.SequencedEntry(parsed.rawTimestamp, time, "AS", parsed.message) { seq ->
            autofocusTempEntry(time, temperature, seq)
        }
    }

    private fun parseSequenceItem(
        parsed: NinaLogLine,
        time: LocalDateTime,
        isTrigger: Boolean,
    ): LogEntry? {
        val message = parsed.message
        // ERROR lines are read as failures. A trigger error must have the full "Failed: Trigger:
        // name - reason" shape and becomes a TransactionEntry with the trimmed name and reason.
        if (parsed.level == "ERROR") {
            if (isTrigger) {
                val failed = failedTriggerPattern.matchEntire(message) ?: return null
                return LogEntry.TransactionEntry(
                    parsed.rawTimestamp, time,
                    failed.groupValues[1].trim(), failed.groupValues[2].trim(),
                )
            }
            // An item error is "Item: ..." with an optional category. Group 1 is that category
            // (empty when absent), and the subject is split into name and detail by splitDashPair.
            val item = itemPattern.matchEntire(message) ?: return null
            val (name, detail) = splitDashPair(item.groupValues[2])
            return LogEntry.IndexEntry(
                parsed.rawTimestamp, time, name, item.groupValues[1], detail,
            )
        }
        // Non-error lines count only when they begin with "Starting " or "Finishing ".
        if (!message.startsWith("Starting ") && !message.startsWith("Finishing ")) return null
        val match = startFinishPattern.matchEntire(message)
            ?: return LogEntry.UpdateEntry(parsed.rawTimestamp, time)
        val isStart = match.groupValues[1] == "Starting"
        val category = match.groupValues[2]
        val kind = match.groupValues[3]
        val subject = match.groupValues[4]
        // Item and Container starts become a SessionEntry with name, category and detail, and
        // their finishes become a FileEntry with only kind and name. A trigger start becomes a
        // TimestampEntry whose empty category turns into null, and a trigger finish gives null.
        return when (kind) {
            "Item" -> {
                val (name, detail) = splitItemName(subject)
                if (isStart) {
                    LogEntry.SessionEntry(
                        parsed.rawTimestamp, time, SpanKind.ITEM, name, category, detail,
                    )
                } else {
                    LogEntry.FileEntry(parsed.rawTimestamp, time, SpanKind.ITEM, name)
                }
            }
            "Container" -> {
                val (name, detail) = splitItemName(subject)
                if (isStart) {
                    LogEntry.SessionEntry(
                        parsed.rawTimestamp, time, SpanKind.CONTAINER, name, category, detail,
                    )
                } else {
                    LogEntry.FileEntry(parsed.rawTimestamp, time, SpanKind.CONTAINER, name)
                }
            }
            else -> if (isStart) {
                val (name, detail) = splitItemName(subject)
                LogEntry.TimestampEntry(
                    parsed.rawTimestamp, time, name, category.ifEmpty { null }, detail,
                )
            } else {
                null
            }
        }
    }

    /** Splits "name, detail" on the first comma-space; a bare name leaves detail empty. */
    private fun splitItemName(subject: String): Pair<String, String> {
        val sep = subject.indexOf(", ")
        return if (sep < 0) {
            subject.trim() to ""
        } else {
            // "Smart Exposure, Filter L" gives ("Smart Exposure", "Filter L"). Only the name is
            // trimmed, so the detail keeps any trailing spaces.
            subject.substring(0, sep).trim() to subject.substring(sep + 2)
        }
    }

    /** Splits on the first " - ", falling back to the comma-space split. */
    private fun splitDashPair(subject: String): Pair<String, String> {
        val padded = subject.indexOf(" - ")
        if (padded >= 0) {
            // "Center - timed out" gives ("Center", "timed out"), with both parts trimmed.
            return subject.substring(0, padded).trim() to subject.substring(padded + 3).trim()
        }
        // A bare trailing " -" leaves the second part empty.
        if (subject.trimEnd().endsWith(" -")) {
            return subject.trimEnd().removeSuffix("-").trim() to ""
        }
        // Text with neither dash form falls back to the comma split, so "Center, 3 attempts" gives
        // ("Center", "3 attempts").
        return splitItemName(subject)
    }

    /** Tries the tolerance-move shape, then the target-adjusted shape; null when the message is neither. */
    private fun parseRotatorMove(parsed: NinaLogLine, time: LocalDateTime): LogEntry? {
        val move = rotatorToleranceMovePattern.find(parsed.message)
        if (move != null) {
            // The tolerance alone may be null. The three angles are required, and any one that
            // fails to parse drops the line.
            val tolerance = parseDoubleLocale(move.groupValues[1])
            val currentDeg = parseDoubleLocale(move.groupValues[2]) ?: return null
            val targetDeg = parseDoubleLocale(move.groupValues[3]) ?: return null
            val moveDeg = parseDoubleLocale(move.groupValues[4]) ?: return null
            // The key is built from Double.toString values, so messages writing "10,5" and "10.5"
            // produce the same key text, such as "10.5/20.0/9.5".
            return LogEntry.SequencedEntry(
                parsed.rawTimestamp, time, "RM", "$currentDeg/$targetDeg/$moveDeg",
            ) { seq ->
                rotatorMoveEntry(time, currentDeg, targetDeg, moveDeg, tolerance, seq)
            }
        }
        // Reached only when the tolerance form did not match. Its "requested/adjusted" key is
        // likewise built from the parsed doubles.
        val adjusted = rotatorTargetPattern.find(parsed.message) ?: return null
        val requested = parseDoubleLocale(adjusted.groupValues[1]) ?: return null
        val adjustedDeg = parseDoubleLocale(adjusted.groupValues[2]) ?: return null
        return LogEntry.SequencedEntry(
            parsed.rawTimestamp, time, "RA", "$requested/$adjustedDeg",
        ) { seq ->
            rotatorAdjustEntry(time, requested, adjustedDeg, seq)
        }
    }

    private fun parseSystemUtc(parsed: NinaLogLine, time: LocalDateTime): LogEntry? {
        val match = systemUtcPattern.find(parsed.message) ?: return null
        val instant = try {
            // The date and time groups are rejoined with a "T" into ISO local form and read as
            // UTC. Digit runs the regex accepts but that are not a valid date or time throw, which
            // gives null.
            LocalDateTime.parse("${match.groupValues[1]}T${match.groupValues[2]}")
                .toInstant(ZoneOffset.UTC)
        } catch (e: Exception) {
            return null
        }
        // The key is the instant's ISO-8601 text ending in "Z". The entry keeps both the line's
        // local time and the reported UTC instant.
        return LogEntry.SequencedEntry(
            parsed.rawTimestamp, time, "CC", instant.toString(),
        ) { seq -> systemTimeEntry(time, instant, seq) }
    }

    private fun parseImageSaved(parsed: NinaLogLine, time: LocalDateTime): LogEntry? {
        val prefix = "Successfully saved file at "
        if (!parsed.message.startsWith(prefix)) return null
        val rest = parsed.message.substring(prefix.length)
        // The path stops before ". Duration Total:" when that suffix is present. Otherwise the
        // whole remainder, dots included, is the path, and the path is also the key.
        val stop = rest.indexOf(". Duration Total:")
        val path = if (stop >= 0) rest.substring(0, stop) else rest
        return LogEntry.SequencedEntry(parsed.rawTimestamp, time, "IM", path) { seq ->
            imageSavedEntry(time, path, seq)
        }
    }

    private fun parseConnected(parsed: NinaLogLine, time: LocalDateTime): LogEntry? {
        // The connect line must come from a source ending in "VM.cs" and start with "Successfully
        // connected ". The remaining text is both the device description and the key.
        if (!parsed.source.endsWith("VM.cs")) return null
        val prefix = "Successfully connected "
        if (!parsed.message.startsWith(prefix)) return null
        val description = parsed.message.substring(prefix.length)
        val simulator = isSimulatorName(description)
        return LogEntry.SequencedEntry(
            parsed.rawTimestamp, time, "DC", description,
        ) { seq -> connectEntry(time, description, simulator, seq) }
    }

    // ---------------- pure-text helpers ----------------

    fun isSimulatorName(description: String): Boolean =
        description.contains("simulator", ignoreCase = true)

    /**
     * Every comma becomes a dot before parsing, so "12,5" gives 12.5. Text holding both a comma
     * and a dot, such as "1,234.5", becomes "1.234.5" and gives null.
     */
    private fun parseDoubleLocale(text: String): Double? =
        text.replace(',', '.').toDoubleOrNull()

    /**
     * The capture values off a camera settings message. Only the exposure time is
     * required; the other members are optional.
     */
    fun parseCameraSettings(message: String): NinaExposure? {
        // At least one of the two markers must be present. Even with only "ImageType ", a missing
        // exposure time returns null at the next step.
        if (!message.contains("ImageType ") && !message.contains("ExposureTime ")) return null
        val exposureSec = exposureTimePattern.find(message)
            ?.groupValues?.get(1)?.let(::parseDoubleLocale) ?: return null
        // Absent fields become null. Gain and offset also become null when their digits overflow
        // Int.
        return NinaExposure(
            exposureSec = exposureSec,
            imageType = imageTypePattern.find(message)?.groupValues?.get(1),
            gain = gainPattern.find(message)?.groupValues?.get(1)?.toIntOrNull(),
            offset = offsetPattern.find(message)?.groupValues?.get(1)?.toIntOrNull(),
            binning = binningPattern.find(message)?.groupValues?.get(1),
        )
    }

    /**
     * Extracts the filter name after "Filter: " in a message. Null when unnamed.
     */
    fun extractFilter(message: String): String? {
        val match = filterPattern.find(message) ?: return null
        val value = match.groupValues[1]
        // A blank value, as in "Filter: , Gain 100", gives null, the same as a message with no
        // filter field.
        return value.ifBlank { null }
    }

    /**
     * The target coordinates (RA and Dec in degrees, epoch, optional position angle)
     * from a message carrying "Coordinates RA: ...".
     */
    fun parseCoordinates(message: String): NinaPointing? {
        val match = coordinatesPattern.find(message) ?: return null
        // RA is converted from hours, minutes and seconds to hours, then multiplied by 15 to get
        // degrees. For example, 5:30:00 gives (5 + 0.5 + 0) × 15 = 82.5. An unreadable seconds
        // value returns null from the whole function.
        val raDeg = (match.groupValues[1].toDouble() + match.groupValues[2].toDouble() / 60.0 +
            (parseDoubleLocale(match.groupValues[3]) ?: return null) / 3600.0) * 15.0
        var decDeg = match.groupValues[5].toDouble() + match.groupValues[6].toDouble() / 60.0 +
            (parseDoubleLocale(match.groupValues[7]) ?: return null) / 3600.0
        // The sign is a separate group and is applied after summing, so "-0° 30' 0\"" gives -0.5
        // instead of losing the sign of a zero degree part.
        if (match.groupValues[4] == "-") decDeg = -decDeg
        // The position angle group is empty when absent, and ifEmpty turns that into null before
        // parsing.
        val positionAngle = match.groupValues[9].ifEmpty { null }?.let(::parseDoubleLocale)
        return NinaPointing(raDeg, decDeg, match.groupValues[8], positionAngle)
    }

    /**
     * The target name between "Target: " and " RA: " of a DeepSkyObjectContainer
     * message, null otherwise.
     */
    fun extractTargetName(containerType: String, message: String): String? {
        // Only container types ending in "DeepSkyObjectContainer" are read. Every other type gives
        // null without the message being examined.
        if (!containerType.endsWith("DeepSkyObjectContainer")) return null
        val match = targetPattern.find(", $message") ?: return null
        // A blank name between the markers gives null.
        return match.groupValues[1].ifBlank { null }
    }

    // ---------------- entry factories ----------------

    private fun messageEntry(time: LocalDateTime, parsed: NinaLogLine, seq: Long) =
        NinaMountFlipStep(seq, time, parsed.message)

    /**
     * Builds the safety interrupt for InterruptWhenUnsafe lines from the raw message.
     */
    private fun checkEntry(time: LocalDateTime, parsed: NinaLogLine, seq: Long) =
        SafetyInterrupt(seq, time, parsed.message)

    /**
     * The slew event carries only the sequence number and the time.
     */
    private fun markerEntry(time: LocalDateTime, seq: Long) = NinaMountSlew(seq, time)

    /**
     * The observing night comes from the line's local time through NightDate.observingNight, and
     * the site is split into latitude and longitude.
     */
    private fun saveNightEntry(time: LocalDateTime, site: GeoPoint, seq: Long) =
        SiteStatement(seq, time, site.latitude, site.longitude, NightDate.observingNight(time))

    private fun safetyStateEntry(
        time: LocalDateTime,
        safe: Boolean,
        transition: Boolean,
        seq: Long,
    ) = SafetyState(seq, time, safe, transition)

    /**
     * Plate-solve success and failure share one event type. The failure form built below always
     * has a null angle.
     */
    private fun optionalValueEntry(time: LocalDateTime, value: Double?, seq: Long) =
        NinaPlateSolve(seq, time, success = true, positionAngleDeg = value)

    private fun emptyValueEntry(time: LocalDateTime, seq: Long) =
        NinaPlateSolve(seq, time, success = false, positionAngleDeg = null)

    /**
     * The distance arrives in decimal degrees and is stored multiplied by 60, so 0.025 becomes
     * 1.5.
     */
    private fun distanceEntry(time: LocalDateTime, distanceDeg: Double, thresholdDeg: Double?, seq: Long) =
        NinaCenteringCheck(seq, time, distanceDeg * 60.0, thresholdDeg)

    /**
     * Builds the rotator mechanical-target event from the value parseRotatorAdjust reads.
     */
    private fun thresholdEntry(time: LocalDateTime, value: Double, seq: Long) =
        RotatorMechanicalTarget(seq, time, value)

    private fun exposureEntry(time: LocalDateTime, exposureSec: Double, filter: String?, seq: Long) =
        NinaCaptureStarted(seq, time, exposureSec, filter)

    private fun skyFlatStartEntry(time: LocalDateTime, seq: Long) = SkyFlatRunStarted(seq, time)

    private fun skyFlatRetryEntry(time: LocalDateTime, seq: Long) = SkyFlatSearchFrame(seq, time)

    private fun focuserPositionEntry(time: LocalDateTime, position: Int, seq: Long) =
        NinaFocuserMove(seq, time, position)

    private fun ditherSettleEntry(time: LocalDateTime, success: Boolean, settleSec: Double, seq: Long) =
        NinaDitherSettled(seq, time, success, settleSec)

    private fun phd2Entry(time: LocalDateTime, event: String, seq: Long) =
        NinaPhd2Event(seq, time, event)

    private fun autofocusTempEntry(time: LocalDateTime, temperatureC: Double?, seq: Long) =
        NinaAutofocusSucceeded(seq, time, temperatureC)

    private fun rotatorMoveEntry(
        time: LocalDateTime,
        currentDeg: Double,
        targetDeg: Double,
        moveDeg: Double,
        toleranceDeg: Double?,
        seq: Long,
    ) = RotatorMove(seq, time, currentDeg, targetDeg, moveDeg, toleranceDeg)

    private fun rotatorAdjustEntry(time: LocalDateTime, requestedDeg: Double, adjustedDeg: Double, seq: Long) =
        RotatorTargetAdjusted(seq, time, requestedDeg, adjustedDeg)

    private fun systemTimeEntry(time: LocalDateTime, instant: Instant, seq: Long) =
        NinaClockCheck(seq, time, instant)

    private fun imageSavedEntry(time: LocalDateTime, path: String, seq: Long) =
        NinaImageSaved(seq, time, path)

    /**
     * Passes on the device description together with the simulator flag that isSimulatorName set
     * by a case-insensitive "simulator" search.
     */
    private fun connectEntry(time: LocalDateTime, description: String, simulator: Boolean, seq: Long) =
        NinaDeviceConnected(seq, time, description, simulator)
}
