/*
 * Builds one log snapshot from an analysis request by running parsers and analyzers in a fixed
 * order. Log files become sources and are parsed once into bundles with zone data. The optional
 * guide-log plan, conditions, plan files, nights, day plans and forecast history are then derived
 * in turn, each step feeding the next. One progress bar is cut into consecutive slices so the
 * steps report from 0 to 1 in order. Failed plan reads become text warnings and per-night counts
 * instead of aborting. The second function phrases the UTC offset under which darkness was read.
 */
package com.taldarix.nightfront.ninalog

import com.taldarix.nightfront.forecast.ForecastHistory
import com.taldarix.nightfront.store.HexDigests
import java.nio.file.Files
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.util.concurrent.CancellationException
import kotlin.io.path.name

@Suppress("LongParameterList", "LongMethod", "CyclomaticComplexMethod")
object NightReportBuilder3
{
    /**
     * Assemble a full [LogSnapshot] from a request and a reading time.
     *
     * @param request the analysis settings.
     * @param progress optional sink that wraps the log sources and reports
     * progress: conditions 0–60 %, plan scanning up to 65 %, night
     * assembly 65–90 % and day plans 90–100 %.
     * @param time the current civil time.
     * @throws CancellationException when reading a plan was cancelled.
     */
    fun
    buildReport(
        request: LogAnalysisRequest,
        progress: LogScanProgress? = null,
        time: LocalDateTime = LocalDateTime.now(),
    ): LogSnapshot
    {
        // Each log path becomes a stream source, wrapped by the progress sink when one is given.
        // The same list is passed to the diagnostics at the end.
        val sources = request.logFiles.map {
            val source = FileStreamSource.fromPath(it)
            progress?.wrapSource(source) ?: source
        }
        // The fallback zone's id is parsed with the fallback zone itself as the default.
        val parseResult = LogReader.buildBundles(
            sources, LogReader.parseZoneId(request.fallbackZone.id, request.fallbackZone),
        )
        // Without a progress sink a no-op range is used, so the rescale and reached calls below
        // need no null checks.
        val bar = progress?.progressSink ?: FractionRange.noOp
        bar.reached(0.0)
        val zones = NightZoneResolver.fromZoneData(parseResult, request.fallbackZone)
        // Only when phd2 is configured. With no explicit nights, the observing night of every
        // completed span in every process is used, and the HashSet drops duplicate nights.
        val planHolder = request.phd2?.let { config ->
            val nights = config.nights ?: parseResult.processes
                .flatMapTo(HashSet()) { process ->
                    process.completedSpans()
                        .map { NightDate.observingNight(it.start) }
                }

            // The slice rescale(0.0, 0.0) has zero width, so this read moves the bar nowhere.
            Phd2Log.read(
                config.folder, nights, zones, bar.rescale(0.0, 0.0),
            )
        }
        // Conditions take the 0 to 60 % slice of the bar.
        val conditions = Blocker.analyze(
            parseResult, request.current, request.switches,
            request.movingTargetNames, planHolder, bar.rescale(0.0, 0.6),
        )
        // Unreadable plan files, one line each for the snapshot.
        val scanFailures = mutableListOf<String>()

        // Failed plan reads counted per night.
        val scanned = HashMap<LocalDate, Int>()
        // Plans rebuilt from the kept copies, with their recorded night
        // and write time.
        val keptPlans = request.keptPlans.mapNotNull {
            // A kept copy is parsed as the night and write time it was stored with, not as
            // re-derived from the file.
            try
            {
                TonightPlanParser.createPlan(
                    targetDate = it.night,
                    sourceFileName = "${it.sourceName} (kept copy)",
                    sourceType = TonightPlanParser.detectPlanType(it.sourceName),
                    modifiedAt = it.writtenAt,
                    json = Files.readString(it.path),
                )
            }
            catch (e: CancellationException)
            {
                // CancellationException is itself an Exception, so it must be caught first;
                // otherwise a cancel would be swallowed as a warning.
                throw e
            }
            catch (e: Exception)
            {
                // Falls back to the exception's class name when it has no message.
                scanFailures += "${it.path.name}: ${e.message ?: e::class.simpleName}"
                // merge stores 1 on the first failure and adds 1 after that, so two broken copies
                // for the same night give 2.
                scanned.merge(it.night, 1, Int::plus)
                null
            }
        }
        // Scan the configured plan files; a file whose digest matches a
        // kept copy is skipped. A failed file counts against the night its
        // name points to.
        val keptDigests = request.keptPlans.mapNotNullTo(HashSet()) { it.sha256 }
        val scanPlans = request.planFiles.mapNotNull { path ->
            var night: LocalDate? = null
            try
            {
                // The file is read once, and the same bytes serve both the digest check and the
                // decode.
                val bytes = Files.readAllBytes(path)

                // Hashing is skipped when there are no kept digests. A match returns null with no
                // warning and no count, so a plan that is kept and also on disk is neither parsed
                // nor counted twice.
                if (keptDigests.isNotEmpty() &&
                    HexDigests.hexSha256(bytes) in keptDigests
                ) return@mapNotNull null

                // The file's modification instant is converted to local time through the zone
                // resolver.
                val writtenAt = Files.getLastModifiedTime(path)
                    .toInstant().let(zones::localTime)
                // The night is taken before parsing, so that if parsing throws, the catch below
                // can still count the failure against it.
                night = TonightPlanParser.parseTargetDate(
                    path.name, writtenAt,
                )
                // A null parse result adds a warning but does not raise any night's count.
                TonightPlanParser.parseTonightPlan(
                    path.name, bytes.decodeToString(), writtenAt,
                ) ?: run {
                    scanFailures += "${path.name}: no night could be assigned"
                    null
                }
            }
            catch (e: CancellationException)
            {
                throw e
            }
            catch (e: Exception)
            {
                // If the night was never found, for example because reading the bytes failed, it
                // is retried from the file name alone with no write time. When that also gives
                // null, the failure is warned about but not counted.
                scanFailures += "${path.name}: ${e.message ?: e::class.simpleName}"
                (
                    night ?: TonightPlanParser
                        .parseTargetDate(path.name, null)
                )?.let { noted -> scanned.merge(noted, 1, Int::plus) }
                null
            }
        }

        // Kept copies come first, then the scanned plans.
        val plans = keptPlans + scanPlans
        bar.reached(0.65)
        // The resolver is built from the home location, the several-sites flag, the plans and the
        // site statements found in the logs. It later supplies each night's location for the
        // forecast report and the history.
        val sites = SiteResolver(
            home = request.location,
            severalSites = request.severalSites,
            plans = plans,
            statements = SiteResolver.collectStatements(
                parseResult,
            ),
        )

        // The per-night failure counts are passed as dark.
        val builtNights = NightReportBuilder2.buildNights(
            result = parseResult,
            plans = plans,
            resolver = NightLogProvider(
                sites, request.twilightType, zones,
            ),
            progress = bar.rescale(0.65, 0.9),
            dark = scanned,
        )
        // Built only when the plan filter has settings.
        val forecastReport = planHolder
            ?.takeIf { it.sessions.isNotEmpty() }
            ?.let { holder ->
                NightBuilder.buildNightReport(
                    plan = holder,
                    segments = NightBuilder.extractSegments(parseResult),
                ) { night -> sites.siteFor(night).location }
            }
        // The civil time is read in the system default zone, turned into an instant and then into
        // the resolver's local time.
        val selectedNight = time.atZone(ZoneId.systemDefault()).toInstant()
            .let(zones::localTime)
        // Conditions are read again from the raw log files, apart from the parsed bundles.
        val nights = ConditionsReader.readAll(request.logFiles)
        val dayPlans = NightPlanBuilder.buildDayPlans(
            restorePlanner = parseResult,
            nights = builtNights,
            conditions = nights.nights,
            time = selectedNight,
            analysis = bar.rescale(0.9, 1.0),
            phd2Log = planHolder,
            zones = zones,
            slots = nights.unnamed.unreadableFiles,
        )

        // The forecast history, when configured: a failed load becomes a
        // note in the snapshot, and each day plan gets its forecast
        // re-windowed to its own night.
        var historyError: String? = null
        // When the load throws, the error text is kept for the snapshot and the history stays
        // null.
        val historyLoad = request.forecastHistoryConfig
            ?.let { path ->
                try
                {
                    ForecastHistory.loadHistory(path)
                }
                catch (e: Exception)
                {
                    historyError = "The forecast history beside " +
                        "${path.fileName} could not be read " +
                        "(${e.javaClass.simpleName}: ${e.message})."
                    null
                }
            }
        // With no history, or a failed load, the day plans are returned unchanged.
        val history = historyLoad
            ?.let { load ->
                dayPlans.mapValues { (night, plan) ->
                    val location = sites.siteFor(night).location
                    // Uses the plan's own offset, or else the resolver's offset at the dusk
                    // instant. That single offset converts dusk, end and the unsafe intervals to
                    // epoch seconds.
                    val offset = plan.offset ?: zones.offsetAt(
                        zones.toInstant(plan.dusk),
                    )
                    // Only the forecast is replaced; every other field of the plan is copied
                    // unchanged.
                    plan.copy(
                        forecast = ForecastAnalyzer.summarizeNight(
                            night,
                            load,
                            ForecastHistory.formatSiteKey(
                                location.latitude, location.longitude,
                            ),
                            plan.dusk.toEpochSecond(offset),
                            plan.end.toEpochSecond(offset),
                            { epoch: Long ->
                                LocalDateTime.ofEpochSecond(
                                    epoch, 0, offset,
                                )
                            },
                            plan.conditions?.samples
                                ?.mapNotNull { sample ->
                                    val cloud = sample.cloudCoverPct
                                        ?: return@mapNotNull null
                                    // A sample without a recorded instant is placed by its local
                                    // time through the zone resolver. Samples lacking cloud cover are
                                    // dropped.
                                    val at = sample.utc
                                        ?: zones.toInstant(sample.at)
                                    // Each sample becomes an epoch-second and cloud-percentage
                                    // pair.
                                    at.epochSecond to cloud
                                },
                            if (plan.monitorLogged) {
                                // Null, not an empty list, is passed when the monitor did not log,
                                // so "no record" stays apart from "no unsafe time".
                                plan.unsafeIntervals.map { (start, end) ->
                                    start.toEpochSecond(offset) to end.toEpochSecond(offset)
                                }
                            }
                            else null,
                            plan.conditionsUnreadableCount,
                            plan.conditions?.samples
                                ?.mapNotNull { sample ->
                                    val seeing = sample.seeingFwhmArcsec
                                        ?: return@mapNotNull null
                                    // Seeing samples are placed the same way, and those without
                                    // seeing are dropped.
                                    val at = sample.utc
                                        ?: zones.toInstant(sample.at)
                                    at.epochSecond to seeing
                                },
                        ),
                    )
                }
            }
            ?: dayPlans
        bar.reached(1.0)
        // Diagnostics look at the wrapped sources, the hints and the parsed bundles.
        val diagnostics = NightFrontDiagnostics.analyze(
            sources, request.hints, parseResult,
        )
        val analysisReport = NightFrontDiagnostics.formatReport(
            diagnostics, time, request.hints,
        )
        // sessionId receives the number of log files and lineCount receives the number of plans,
        // kept and scanned together.
        return LogSnapshot(
            site = conditions,
            plans = builtNights,
            settings = diagnostics,
            label = analysisReport,
            sessionId = request.logFiles.size,
            lineCount = plans.size,
            warnings = scanFailures,
            sourceName = describeOffsetSource(
                zones, request.fallbackZone,
                builtNights.map { it.night },
            ),
            generatedAt = time,
            hints = zones,
            guidance = planHolder,
            retention = forecastReport,
            sequenceState = SafetyWindows.build(parseResult, zones),
            forecastsByDate = history,
            forecastHistory = historyLoad,
            rawHeader = historyError,
        )
    }

    /**
     * Describes under which time zone the scorecards' darkness is read.
     * When the logs state one UTC offset that holds at every probed night,
     * that offset is named; otherwise the config's time zone is named with
     * the offsets it gives at each night's own date, and a correction by
     * the nights' own clock lines is noted.
     */
    fun describeOffsetSource(
        zones: NightZoneResolver,
        zone: ZoneId,
        nights: List<LocalDate>,
    ): String
    {
        // Probe each night and the following morning; consecutive equal
        // offsets collapse into a change list.
        val probes = nights.sorted().ifEmpty {
            // With no nights, today alone is probed, so the text is never empty.
            listOf(LocalDate.now())
        }.flatMap { night ->
            listOf(
                "the night of $night" to zones.eveningOffset(night),
                "the morning of ${night.plusDays(1)}"
                    to zones.offsetAt(
                        zones.toInstant(night.plusDays(1).atTime(9, 0)),
                    ),
            )
        }
        // The single offset the logs state, or null when they state none.
        val stated = zones.statedOffset

        // Every probe, evenings and mornings alike, must equal the stated offset. A single
        // mismatch falls through to the zone description.
        if (stated != null &&
            probes.all { it.second == stated }
        ) return "The logs state their own UTC offset " +
            "($stated); darkness is read in it."

        // Only offset changes are kept. Probes of +01:00, +01:00 and +02:00 give two entries: the
        // first label with +01:00, and the third label with +02:00.
        val changes = buildList<Pair<String, java.time.ZoneOffset>> {
            probes.forEach { (label, offset) ->
                if (lastOrNull()?.second != offset) add(label to offset)
            }
        }
        // The first entry shows only its offset and later ones add "then … from …", giving for
        // example "+01:00, then +02:00 from the morning of" the day after the first night.
        val span = changes
            .mapIndexed { index, (label, offset) ->
                @Suppress("BracedSubstitution")
                if (index == 0) "$offset" else "then $offset from $label"
            }
            .joinToString(", ")
        // The correction note appears only when the resolver holds per-night overrides.
        val corrected = if (zones.hasOverrides) {
            ", corrected by the offset each night's " +
                "own clock lines state"
        }
        else ""
        // A stated offset that failed the check above means the clocks changed, which is why this
        // prefix differs from the no-offset case.
        val prefix = stated?.let{ "The logs state only $it, but the clocks changed within these nights" } ?: "The logs do not state one UTC offset"
        return "$prefix, so the config's time zone (${zone.id}) " +
            "is assumed, read at each night's own date " +
            "($span)$corrected, for the scorecards' darkness."
    }
}
