/*
 * Holds the Compose state for a form that looks up a moving target at JPL, forecasts its nights,
 * and adds it to the plan through the shared AnalysisState. A search runs in a coroutine on the
 * given scope. It picks an orbit epoch from the typed night bounds, looks the name up with one
 * HTTP client, then fetches elements for that epoch. A found target resets the form and starts a
 * forecast on computeContext, which fills selectedNights and, unless the user set them by hand,
 * the night text. Search and forecast each take a token before launching, so a result is published
 * only if no newer run has started. Notices, summary rows and labels are computed fresh from the
 * current state on every read.
 */
package com.taldarix.nightfront.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.taldarix.nightfront.app.JplHorizons
import com.taldarix.nightfront.app.JplSbdbClient
import com.taldarix.nightfront.app.MotionConfig
import com.taldarix.nightfront.app.Planner
import com.taldarix.nightfront.astro.TwilightCalculator
import com.taldarix.nightfront.processing.InboxRouting
import io.ktor.client.HttpClient
import java.time.Instant
import java.time.LocalDate
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.coroutines.CoroutineContext

/**
 * Looks up a moving target at JPL and keeps the state of the form that adds it to the plan.
 */
class TargetLookupModel(
    private val settings: AnalysisState,
    private val scope: CoroutineScope,
    private val httpClientProvider: () -> HttpClient = { JplSbdbClient.createClient() },
    private val clock: () -> Instant = { Instant.now() },
    private val computeContext: CoroutineContext = Dispatchers.Default,
    private val initialQuery: String? = null,
    // Raw magnitude limit text; missing or blank falls back to 10.0.
    magnitudeLimitParam: String? = null,
    private val replaceExisting: Boolean = false,
) {
    // Starts from the trimmed initial query, or empty when there is none.
    var query: String by mutableStateOf(initialQuery?.trim().orEmpty())
    // Set only inside this class; while it is Searching, startSearch refuses new searches unless
    // searchFor first resets it to Idle.
    var searchState: SearchState by mutableStateOf<SearchState>(SearchState.Idle)
        private set
    var targetName: String by mutableStateOf("")
    var note: String by mutableStateOf("")
    var templateName: String? by mutableStateOf<String?>(null)
    var magnitudeLimitText: String by mutableStateOf(
        magnitudeLimitParam?.trim()?.takeIf { it.isNotEmpty() } ?: "10.0",
    )
    var startNightText: String by mutableStateOf("")
    var endNightText: String by mutableStateOf("")
    // The last published forecast; null with no target, no valid magnitude limit, or no orbit
    // track.
    var selectedNights: NightWindow? by mutableStateOf<NightWindow?>(null)
        private set
    // Set when a forecast launches and cleared only by the run that publishes, so a superseded run
    // leaves it to the newer one.
    var busy: Boolean by mutableStateOf(false)
        private set
    // Copied from the epoch choice of the last successful search.
    var longWindow: Boolean by mutableStateOf(false)
        private set
    // The first and last nights the fetched elements were chosen for; null when the epoch did not
    // come from the typed window.
    var nightRange: Pair<LocalDate, LocalDate>? by mutableStateOf<Pair<LocalDate, LocalDate>?>(null)
        private set
    // The Julian date the elements were fetched for, read by epochNote.
    private var fetchedEpochJd: Double? by mutableStateOf<Double?>(null)
    var errorMessage: String? by mutableStateOf<String?>(null)
        private set

    // Cancelled at the start of every recompute so only one forecast runs at a time.
    private var motionJob: Job? = null
    private var searchJob: Job? = null

    // Generation counters: only the latest computation or search may publish its result.
    @Volatile
    private var plannerGeneration = 0

    @Volatile
    private var searchCounter = 0

    // True once the night bounds were set by hand, so a new night window does not overwrite them.
    private var overrideNights = false
    // Makes autoRefresh run at most once per model.
    private var autoRefreshed = false

    val foundTarget: SearchState.Found?
        get() = searchState as? SearchState.Found

    // Mirrors the guard in startSearch so the UI can disable the button.
    val canSearch: Boolean get() = query.isNotBlank() && searchState != SearchState.Searching

    fun search(): Job? = startSearch(query.trim(), refresh = false)

    // Returns null without searching for empty text or while a search is in progress; otherwise
    // returns the launched job.
    private fun startSearch(text: String, refresh: Boolean): Job? {
        if (text.isEmpty() || searchState == SearchState.Searching) return null
        searchState = SearchState.Searching
        errorMessage = null

        // Taking the token before launch lets any later search invalidate this one's result at the
        // check after the fetch.
        searchCounter++
        val token = searchCounter
        // Blank or unparsable bounds become null, so chooseEpoch sees only real dates.
        val firstNight = parseDate(startNightText).takeUnless {
            it == BAD_DATE || it == NO_DATE
        }
        val lastNight = parseDate(endNightText).takeUnless {
            it == BAD_DATE || it == NO_DATE
        }
        val epoch = JplHorizons.chooseEpoch(
            settings.nightDate,
            firstNight,
            lastNight,
            settings.location,
            settings.twilight,
        )
        val epochJd = epoch.epochJd
        // Kept only when the epoch came from the window and both bounds are valid; epochNote
        // compares it with the bounds at add time.
        val windowRange = if (epoch.fromWindow && firstNight != null && lastNight != null) {
            firstNight to lastNight
        } else {
            null
        }
        val job = scope.launch {
            val result = try {
                // A new client per search, closed in the finally block whether the lookup
                // succeeds, fails or is cancelled.
                val httpClient = httpClientProvider()
                try {
                    // The SBDB lookup result is passed on to the orbit fetch at the chosen epoch,
                    // using the same client; the combined result drives the branches below.
                    JplSbdbClient.lookup(text, httpClient, clock(), refresh).let { found ->
                        JplHorizons.fetchOrbit(found, httpClient, epochJd)
                    }
                } finally {
                    httpClient.close()
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // Any other exception becomes a Failed result, using the exception's message or
                // else its class name.
                JplSbdbClient.LookupResult.Failed(
                    "JPL SBDB could not be reached (${error.message ?: error::class.simpleName})",
                )
            }
            // A newer search has started, so this result is dropped and the newer search owns
            // searchState.
            if (token != searchCounter) return@launch
            when (result) {
                is JplSbdbClient.LookupResult.Found -> {
                    // applyFound runs first; the epoch facts below then describe the elements it
                    // just installed.
                    applyFound(result.motion, result.fullName)
                    longWindow = epoch.windowTooLong
                    nightRange = windowRange
                    fetchedEpochJd = epochJd
                }
                is JplSbdbClient.LookupResult.Ambiguous -> {
                    searchState = SearchState.Candidates(result.candidates)
                }
                is JplSbdbClient.LookupResult.Failed -> {
                    searchState = SearchState.Failed(result.message)
                }
            }
        }
        searchJob = job
        return job
    }

    // Runs only when there is a non-blank initial query and it has not run before; it asks for a
    // refreshed lookup.
    fun autoRefresh(): Job? {
        if (initialQuery.isNullOrBlank() || autoRefreshed) return null
        autoRefreshed = true
        return startSearch(initialQuery.trim(), refresh = true)
    }

    // Resetting to Idle lets this start even while another search is running; the older search's
    // result is then discarded by its stale token.
    fun searchFor(text: String): Job? {
        query = text
        searchState = SearchState.Idle
        return startSearch(text.trim(), refresh = true)
    }

    // Replaces the form's name, note and night window with those of the new target and starts a
    // fresh forecast.
    private fun applyFound(motion: MotionConfig, fullName: String) {
        searchState = SearchState.Found(motion, fullName)
        // Suggested name: the object's name, made safe for use as a folder name.
        targetName = InboxRouting.sanitizeFolderName(fullName)
        note = motion.note ?: ""
        // Night bounds typed by hand survive a new target; otherwise they are cleared and later
        // filled from the forecast.
        if (!overrideNights) {
            startNightText = ""
            endNightText = ""
        }
        // Cleared before recomputing so the previous target's window is never shown with the new
        // one.
        selectedNights = null
        recomputeNights()
    }

    // Null for blank, unparsable, NaN or infinite text; "12.5" gives 12.5, and "Infinity" parses
    // but is rejected.
    fun parseMagnitude(): Double? {
        val parsed = magnitudeLimitText.trim().toDoubleOrNull() ?: return null
        return parsed.takeIf { it.isFinite() }
    }

    // The limit decides which nights qualify, so every edit re-runs the forecast.
    fun changeMagnitudeLimit(text: String) {
        magnitudeLimitText = text
        recomputeNights()
    }

    // A null argument leaves that bound unchanged; this marks the bounds as hand-set but does not
    // re-run the forecast.
    fun setNightBounds(first: String? = null, last: String? = null) {
        overrideNights = true
        first?.let { startNightText = it }
        last?.let { endNightText = it }
    }

    // Hands the bounds back to the forecast; with no window yet the text stays as typed.
    fun resetOverride() {
        overrideNights = false
        syncNightsFromSelection()
    }

    private fun syncNightsFromSelection() {
        val window = selectedNights ?: return
        // A window with no qualifying night leaves both fields blank.
        startNightText = window.firstDark?.toString() ?: ""
        endNightText = window.lastDark?.toString() ?: ""
    }

    // Cancels any running forecast, then starts a new one when there is a target and a valid
    // limit; otherwise it clears the window at once.
    private fun recomputeNights(): Job? {
        val motion = foundTarget?.motion
        val limit = parseMagnitude()
        motionJob?.cancel()
        if (motion != null && limit != null) {
            // The track is built synchronously on the caller's thread; with no track there is
            // nothing to forecast.
            val track = Planner.buildOrbit(motion, settings.location).first ?: run {
                selectedNights = null
                return null
            }
            // Settings are read before launch so the forecast uses the values current when it was
            // requested.
            val location = settings.location
            val twilight = settings.twilight
            val altitudeFloor = settings.minAltitudeDeg
            val horizon = settings.horizon
            // The scan covers 365 night slots starting from today's local date at the observing
            // site.
            val tonight = TwilightCalculator.localDateOf(clock().epochSecond, location)
            plannerGeneration++
            val generation = plannerGeneration
            busy = true
            val job = scope.launch {
                // The forecast runs on computeContext; the results are applied back on the scope's
                // own context.
                val nights = withContext(computeContext) {
                    Planner.forecastNights(
                        motion,
                        track,
                        location,
                        altitudeFloor,
                        horizon,
                        Planner.nightRule(motion, limit),
                        Planner.nightSlots(location, twilight, tonight, 365),
                        requireHeldElements = true,
                    )
                }
                // A newer forecast has started, so this one publishes nothing and leaves busy to
                // it.
                if (generation != plannerGeneration) return@launch
                selectedNights = NightWindow(nights, limit)
                if (!overrideNights) {
                    syncNightsFromSelection()
                }
                busy = false
            }
            motionJob = job
            return job
        }
        // With no target or an invalid limit there is no window and nothing pending.
        selectedNights = null
        busy = false
        return null
    }

    // Returns false with no target or a malformed bound; otherwise returns true only if the
    // settings report no error message.
    fun add(): Boolean {
        val found = foundTarget ?: return false
        val firstNight = parseDate(startNightText)
        val lastNight = parseDate(endNightText)
        if (firstNight == BAD_DATE || lastNight == BAD_DATE) {
            errorMessage = "Enter a night as yyyy-mm-dd, or leave it blank."
            return false
        }
        // A blank bound is passed as null, leaving that end of the window open for windowInstants
        // to choose.
        val (start, end) = Planner.windowInstants(
            firstNight.takeIf { it != NO_DATE },
            lastNight.takeIf { it != NO_DATE },
            settings.location,
            settings.twilight,
        )
        // A blank note is stored as null rather than an empty string.
        val motion = found.motion.copy(note = note.trim().takeIf { it.isNotEmpty() })
        errorMessage = settings.addMotionTarget(motion, targetName, templateName, start, end, replaceExisting)
        return errorMessage == null
    }

    // Warns when the fetched elements were taken for another epoch than the chosen nights need.
    private fun epochNote(): String? {
        val firstNight = parseDate(startNightText).takeUnless {
            it == BAD_DATE || it == NO_DATE
        } ?: return null
        val lastNight = parseDate(endNightText).takeUnless {
            it == BAD_DATE || it == NO_DATE
        } ?: return null
        // No warning for an inverted window or one that ends before the session's night date.
        if (lastNight.isBefore(firstNight) || lastNight.isBefore(settings.nightDate)) return null
        val range = nightRange
        // The same bounds the elements were fetched for need no warning.
        if (range == (firstNight to lastNight)) return null
        val epochJd = fetchedEpochJd ?: return null
        // Nights before the session date are judged from that date instead.
        val from = if (firstNight.isBefore(settings.nightDate)) settings.nightDate else firstNight
        // Warns only if either end of the window lies outside the range that suits the fetched
        // epoch.
        return if (!JplHorizons.isBeyondWindow(epochJd, from, settings.location, settings.twilight) &&
            !JplHorizons.isBeyondWindow(epochJd, lastNight, settings.location, settings.twilight)
        ) {
            null
        } else if (range == null) {
            "Its elements are for tonight; Refresh it once added to fetch them for this window."
        } else {
            "Its elements are for the window it was searched with; Refresh it once added to fetch them for this one."
        }
    }

    // Blank text gives NO_DATE, text that is not a date gives BAD_DATE.
    private fun parseDate(text: String): LocalDate {
        val trimmed = text.trim()
        if (trimmed.isEmpty()) return NO_DATE
        // Text that LocalDate.parse rejects, such as a month of 13, gives BAD_DATE.
        return runCatching { LocalDate.parse(trimmed) }.getOrDefault(BAD_DATE)
    }

    fun kindLabel(): String? = foundTarget?.motion?.kind?.let { TargetPrediction.Factory.describeKind(it) }

    // The plugin warning always comes first and errorMessage last; target-specific notices appear
    // only once a target is found.
    fun notices(): List<Notice> = buildList {
        add(Notice("Update the rig's NINA plugin first: an older one fails every plan.", Severity.WARN))
        settings.configError()?.let { add(Notice(it, Severity.ERROR)) }
        if (!settings.targetsResolved()) {
            add(
                Notice(
                    "Targets are still resolving from the loaded config — you can add it once they finish.",
                    Severity.WARN,
                ),
            )
        }
        val found = foundTarget
        if (found != null) {
            if (templateName == null) {
                add(Notice("No template: no filters, so it won't schedule.", Severity.WARN))
            }
            // The window is ignored while a forecast runs, so a stale window cannot raise the
            // neverBright warning.
            val window = selectedNights.takeIf { !busy }
            val neverBright = window != null && window.firstDark == null
            // A range message is built only when the dark window touches an edge of the judged
            // nights.
            val edgeNote = window?.takeIf { it.clippedByJudgedRange }?.let {
                OffsetMessages.nightRangeMessage(
                    it.firstJudged,
                    it.lastJudged,
                    it.nights.first().date,
                    it.nights.last().date,
                    neverBright,
                )
            }
            // A missing limit outranks the dark-window notices, because without it no window is
            // computed.
            if (parseMagnitude() == null) {
                add(Notice("Enter the faintest magnitude you will image, such as 10.0.", Severity.ERROR))
            } else if (neverBright) {
                add(
                    Notice(
                        edgeNote ?: "No scanned night has it brighter than your limit and above the floor in darkness.",
                        Severity.WARN,
                    ),
                )
            } else {
                if (!Planner.hasBrightnessLaw(found.motion)) {
                    add(Notice("No brightness law: the window is when it is up in darkness", Severity.WARN))
                }
                edgeNote?.let { add(Notice(it, Severity.WARN)) }
            }
            if (longWindow) {
                add(
                    Notice(
                        "Its date window is longer than 360 nights, so some of its nights will read as unreliable until a later Refresh.",
                        Severity.WARN,
                    ),
                )
            }
            epochNote()?.let { add(Notice(it, Severity.WARN)) }
        }
        errorMessage?.let { add(Notice(it, Severity.ERROR)) }
    }

    // The brightest column is null without a window or any magnitudes. It reads "fainter than"
    // when no judged night reaches the limit, for example limit 10.0 with every judged night at
    // 11.2. It is also null when some night is bright enough but never qualifies.
    fun buildSummaryRow(): TargetRow? {
        val found = foundTarget ?: return null
        val elements = found.motion.elements
        val window = selectedNights
        val brightest = window?.brightest
        val brightestText = if (window != null) {
            if (window.nights.none { it.magnitude != null }) {
                null
            } else if (brightest == null) {
                // Nights with unknown position are skipped, and a missing magnitude counts as
                // fainter.
                val fainterThroughout = window.nights.filter { it.positionKnown }.all {
                    val magnitude = it.magnitude
                    magnitude == null || magnitude > window.limit
                }
                if (fainterThroughout) {
                    // Unjudged nights mean the season was not fully checked, so the wording is
                    // narrowed.
                    if (window.hasUnjudged) {
                        "fainter than ${formatOne(window.limit)} on the nights judged"
                    } else {
                        "fainter than ${formatOne(window.limit)} this season"
                    }
                } else {
                    null
                }
            } else {
                "mag ${formatOne(brightest.magnitude!!)} · ${brightest.date}"
            }
        } else {
            null
        }
        // Missing elements show an em dash; a missing designation becomes an empty string.
        return TargetRow(
            designation = found.motion.designation ?: "",
            name = found.fullName,
            kind = TargetPrediction.Factory.describeKind(found.motion.kind),
            perihelion = elements?.tp?.let { Planner.epochDate(it) } ?: "—",
            q = elements?.q?.let { String.format(Locale.ROOT, "%.3f", it) } ?: "—",
            brightest = brightestText,
        )
    }

    // Formats each element with its own precision in Locale.ROOT, using an em dash for any missing
    // value.
    fun orbitalLine(): String? {
        fun formatOrDash(value: Double?, pattern: String): String =
            value?.let { String.format(Locale.ROOT, pattern, it) } ?: "—"

        val elements = foundTarget?.motion?.elements ?: return null
        val epoch = elements.epochJdTdb?.let { Planner.epochDate(it) } ?: "—"
        val q = formatOrDash(elements.q, "%.4f")
        val e = formatOrDash(elements.e, "%.5f")
        val i = formatOrDash(elements.i, "%.2f")
        val node = formatOrDash(elements.om, "%.1f")
        val peri = formatOrDash(elements.w, "%.1f")
        val tp = elements.tp?.let { Planner.epochDate(it) } ?: "—"
        return "epoch $epoch TDB · q $q · e $e · i ${i}° · Ω ${node}° · ω ${peri}° · Tp $tp"
    }

    fun fetchedLabel(): String? {
        val stamp = foundTarget?.motion?.fetchedAtUtc ?: return null
        // Keeps the first 16 characters and swaps T for a space; for an ISO-8601 stamp this leaves
        // the date and time to the minute.
        return "fetched ${stamp.take(16).replace('T', ' ')} UTC"
    }

    fun describeMotion(): String = summarize(foundTarget?.motion)

    class TargetRow(
        val designation: String,
        val name: String,
        val kind: String,
        val perihelion: String,
        val q: String,
        val brightest: String?,
    )

    enum class Severity { WARN, ERROR }

    class Notice(val message: String, val severity: Severity)

    sealed interface SearchState {
        data object Idle : SearchState
        data object Searching : SearchState
        class Found(
            val motion: MotionConfig,
            val fullName: String,
        ) : SearchState
        class Candidates(val candidates: List<Pair<String, String>>) : SearchState
        class Failed(val message: String) : SearchState
    }

    // Wraps one forecast together with the limit it was run with, so later text matches that run.
    class NightWindow(
        val nights: List<Planner.NightVerdict>,
        val limit: Double,
    ) {
        /**
         * Computed once at construction; firstDark and lastDark read from it.
         */
        private val qualifying = nights.filter { it.qualifies }

        val firstDark: LocalDate?
            get() = qualifying.firstOrNull()?.date

        val lastDark: LocalDate?
            get() = qualifying.lastOrNull()?.date

        val brightest: Planner.NightVerdict?
            get() = Planner.brightestQualifying(nights)

        /**
         * Judged nights are those whose position is known.
         */
        val firstJudged: LocalDate?
            get() = nights.firstOrNull { it.positionKnown }?.date

        val lastJudged: LocalDate?
            get() = nights.lastOrNull { it.positionKnown }?.date

        val hasUnjudged: Boolean
            get() = nights.any { !it.positionKnown }

        /**
         * Returns runs of consecutive unjudged indices. The loop goes one past the end so a
         * trailing run is closed; for known flags T,F,F,T,F it gives 1..2 and 4..4.
         */
        fun unjudgedRanges(): List<IntRange> = buildList {
            var start = -1
            for (index in 0..nights.size) {
                val unjudged = index < nights.size && !nights[index].positionKnown
                if (unjudged && start < 0) {
                    start = index
                }
                if (!unjudged && start >= 0) {
                    add(start until index)
                    start = -1
                }
            }
        }

        // True when the dark window runs into an edge of the judged nights, so it may reach beyond them.
        val clippedByJudgedRange: Boolean
            get() {
                if (!hasUnjudged) return false
                // With no judged nights the window is treated as clipped; once one exists,
                // lastJudged cannot be null.
                val judgedFrom = firstJudged ?: return true
                val judgedTo = lastJudged!!
                // With unjudged nights but no dark night, the dark nights could still lie in the
                // unjudged part.
                val darkFrom = firstDark ?: return true
                val startsBefore = nights.first().date.isBefore(judgedFrom)
                val endsAfter = nights.last().date.isAfter(judgedTo)
                // Clipped if darkness begins on the first judged night with unjudged nights before
                // it, or ends on the last judged night with unjudged nights after it.
                return startsBefore && darkFrom == judgedFrom || endsAfter && lastDark == judgedTo
            }
    }

    companion object {
        /**
         * Sentinels compared by equality: NO_DATE for blank text and BAD_DATE for unparsable text.
         */
        private val NO_DATE: LocalDate = LocalDate.MIN
        private val BAD_DATE: LocalDate = LocalDate.MAX

        /**
         * Gives "none" without a brightness law; comet laws show M1 and K1, and others show H and
         * G, with G defaulting to 0.15.
         */
        fun summarize(motion: MotionConfig?): String {
            if (motion == null) return "none"
            if (!Planner.hasBrightnessLaw(motion)) return "none"
            return if (Planner.usesCometLaw(motion)) {
                "M1 ${formatOne(motion.m1!!)} · K1 ${formatOne(motion.k1!!)}"
            } else {
                "H ${formatOne(motion.h!!)} · G ${String.format(Locale.ROOT, "%.2f", motion.g ?: 0.15)}"
            }
        }

        /**
         * Locale.ROOT keeps a dot as the decimal mark on any device locale.
         */
        private fun formatOne(value: Double): String = String.format(Locale.ROOT, "%.1f", value)
    }
}
