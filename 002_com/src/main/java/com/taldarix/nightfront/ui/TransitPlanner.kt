package com.taldarix.nightfront.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.taldarix.nightfront.transit.ElementFetcher
import com.taldarix.nightfront.transit.ElementsRecord
import com.taldarix.nightfront.transit.mergePlanets
import com.taldarix.nightfront.transit.TransitSchedule
import com.taldarix.nightfront.transit.TransitElementsCache
import com.taldarix.nightfront.transit.TransitPredictor
import io.ktor.client.HttpClient
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.time.Instant
import java.time.LocalDate
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The transit-prediction stage: which night and which transit are being planned, the predicted
 * list, its sort, and whether the elements are being refreshed.
 *
 * Fields owned by the analysis are read through the [AnalysisState] passed to each call.
 */
internal class TransitPlanner {
    /** Each call constructs an independent cache. */
    var transitSourceFactory: () -> TransitElementsCache = { TransitElementsCache() }
        private set
    var clientFactory: () -> HttpClient = { ElementFetcher.createClient() }
        private set
    var clock: () -> Long = { Instant.now().epochSecond }
        private set

    /** A file's signature: path, last-modified time and size, or the path and "missing" when absent. */
    private var describeFile: (Path) -> String = { path ->
        if (Files.exists(path))
            "$path|${Files.getLastModifiedTime(path)}|${Files.size(path)}"
        else "$path|missing"
    }

    /** The column the transit list is sorted by, and in which direction. */
    var sort: TransitSortState? by mutableStateOf<TransitSortState?>(null)

    /** Sort by [key]; choosing the current column again flips the direction. */
    fun toggleSort(key: SortColumn) {
        val current = sort
        // Choosing the sorted column again flips only the direction; choosing another column
        // starts fresh with TransitSortState(key) defaults.
        sort = if (current != null && current.column == key) {
            current.copy(reversed = !current.reversed)
        } else {
            TransitSortState(key)
        }
    }

    /** The chosen observing night, or null for the default. */
    var date: LocalDate? by mutableStateOf<LocalDate?>(null)
        private set

    /** The last prediction, and whether one is in flight. */
    var result: PhotometryRun? by mutableStateOf<PhotometryRun?>(null)
        private set
    var predicting: Boolean by mutableStateOf(false)
        private set

    /** `true` while the elements are being downloaded. */
    var refreshing: Boolean by mutableStateOf(false)
        private set

    /** The messages of the last refresh, and the failed ones among them. */
    private var statusMessages: List<String> by mutableStateOf(emptyList())
    var errorMessages: List<String> by mutableStateOf(emptyList())
        private set

    /** Counts the cache loads. */
    @Volatile
    private var cacheGeneration: Int = 0

    /** Bumped per prediction and per reset; a result from an older request is dropped. */
    private val requestCounter = AtomicInteger()

    /** A date equal to [defaultDate] is stored as null, the default night. */
    fun applyDate(value: LocalDate?, defaultDate: LocalDate? = null) {
        // Validation is rebuilt at the new night, never carried over.
        val stripped = if (value != null && value != defaultDate) value else null
        // Choosing the same night keeps the current validation.
        if (stripped == date) return
        date = stripped
        validation = null
    }

    fun selectSource(value: String?, transitWanted: Collection<String>?, transitExposures: List<Int>?) {
        // Re-selecting the same row changes nothing, including the validation.
        if (value == selectedId) return
        selectedId = value
        validation = null
        // Filters are pruned only when the candidate list is known.
        if (transitWanted != null) {
            pruneSelections(transitWanted, transitExposures)
        }
    }

    /** The key of the selected transit row, or null. */
    var selectedId: String? by mutableStateOf<String?>(null)
        private set

    var filterId: String? by mutableStateOf<String?>(null)
        private set

    var filterIndex: Int? by mutableStateOf<Int?>(null)
        private set

    fun applyFilterId(value: String?) { filterId = value }
    fun applyFilterIndex(value: Int?) { filterIndex = value }
    /**
     * The lock is released only by reset, so later analysis requests never override this choice.
     */
    fun applyFilterValue(value: Int?) { filterValue = value; valueLocked = true }

    /** Drop the chosen filter, index and value that are no longer among the candidates. */
    fun pruneSelections(ids: Collection<String>, values: List<Int>?) {
        if (filterId != null && !ids.contains(filterId)) {
            filterId = null
        }
        // Without a value list, the chosen index and value are kept as they are.
        if (filterIndex != null && values != null && !values.contains(filterIndex)) {
            filterIndex = null
        }
        if (filterValue != null && values != null && !values.contains(filterValue)) {
            filterValue = null
        }
    }

    /** The filter value chosen explicitly by the user. */
    private var filterValue: Int? by mutableStateOf<Int?>(null)

    /** Whether the user chose [filterValue] explicitly; then it overrides the analysis's request. */
    private var valueLocked: Boolean by mutableStateOf(false)

    fun resolveFilterValue(analysisRequest: Int?, analysisValues: List<Int>): Int? =
        if (valueLocked) {
            // While locked, the stored value wins even if it was pruned to null.
            filterValue
        } else if (analysisRequest != null && analysisRequest > 0 && analysisValues.contains(analysisRequest)) {
            analysisRequest
        } else null

    /** The defocus in focuser steps, as typed. */
    var defocus: String by mutableStateOf("")
        private set

    fun applyDefocus(value: String) { defocus = value }
    fun reset() {
        // A prediction still in flight must not be accepted after this reset.
        requestCounter.incrementAndGet()
        // The counter is bumped first, so a prediction still in flight is discarded when it
        // completes.
        date = null
        result = null
        predicting = false
        selectedId = null
        filterId = null
        filterIndex = null
        filterValue = null
        valueLocked = false
        defocus = ""
        validation = null
        statusMessages = emptyList()
        errorMessages = emptyList()
        resetCount++
    }

    /** The outcome of the last planning attempt; cleared when the night or the selection changes. */
    var validation: PhotometryStage? by mutableStateOf(null)
        private set

    /** Store a planning outcome; one without a rejection also clears the selected row. */
    fun applyValidation(value: PhotometryStage) {
        validation = value
        // A planning outcome without a rejection clears the selected row; a rejected one keeps it
        // so the user can adjust and retry.
        if (value.rejection == null) {
            selectedId = null
        }
    }

    /**
     * Plan [candidate] with the chosen filter and defocus. A defocus that is not a whole number of
     * steps is refused before the analysis is asked.
     */
    fun planTransit(analysisState: AnalysisState, candidate: TransitSchedule): PhotometryStage {
        // A defocus that is not a whole number of steps is refused here, and the analysis is never
        // asked to plan.
        val stage = if (!ReservationPlanner.isValidDefocus(defocus)) {
            PhotometryStage(
                "The defocus is not a whole number of focuser steps, such as 500 or -500.",
                ReservationMessage("bad-defocus", "The defocus is not a whole number of focuser steps, such as 500 or -500."),
            )
        } else {
            analysisState.planCandidate(
                candidate,
                filterId,
                filterIndex,
                ReservationPlanner.parseInteger(defocus),
                resolveFilterValue(analysisState.filterRequest(), analysisState.filterValues()),
            )
        }
        applyValidation(stage)
        // Only an outcome that names a planned target is remembered, using the candidate planet's
        // elements.
        stage.plannedTarget?.let { name ->
            val elements = candidate.record.elements
            analysisState.rememberPlanned(name, elements.raDeg, elements.decDeg, elements.hostVMag)
        }
        return stage
    }

    /** Bumped on every [reset]. */
    var resetCount: Int by mutableStateOf(0)
        private set

    /**
     * The current result if it was predicted for [lines], else null.
     */
    fun findResultFor(lines: List<Any>): PhotometryRun? {
        val r = result
        // The notes are compared to the selection by list equality, so a result predicted for
        // other frames does not count.
        return if (r != null && r.notes == lines) r else null
    }

    /**
     * Whether the target may be planned: it must be visible and a current prediction must exist
     * with the analysis ready.
     */
    fun canPlanTarget(installedShot: TripDetails, analysisState: AnalysisState): Boolean =
        installedShot.canReserve && hasPlannableTransit(analysisState)

    private fun hasPlannableTransit(analysisState: AnalysisState): Boolean {
        return !predicting &&
            findResultFor(analysisState.selectedFrames()) != null &&
            analysisState.activeJob() == null &&
            analysisState.isReady() &&
            defaultSourceName(analysisState) == null &&
            analysisState.blockingJob() == null
    }

    /** Whether the override may plan: it must be enabled and the conditions of [canPlanTarget] hold. */
    fun canPlanOverride(installedShot: TripDetails, analysisState: AnalysisState): Boolean =
        installedShot.preferredFree &&
            !predicting &&
            findResultFor(analysisState.selectedFrames()) != null &&
            analysisState.activeJob() == null &&
            analysisState.isReady() &&
            defaultSourceName(analysisState) == null &&
            analysisState.blockingJob() == null

    /**
     * The analysis's source name when no filter is chosen, else null.
     */
    fun defaultSourceName(analysisState: AnalysisState): String? =
        if (filterId != null) null else analysisState.sourceName()

    suspend fun predictTransits(analysisState: AnalysisState) {
        val request = analysisState.buildRequest(date)
        val selection = analysisState.selectedFrames()
        // The request and the selection are captured before the counter is bumped, so the result
        // is tied to the frames chosen when prediction started.
        val requestNo = requestCounter.incrementAndGet()
        predicting = true
        try {
            val resultAfter = try {
                withContext(Dispatchers.Default) { buildResult(request, selection) }
            } catch (ce: CancellationException) {
                // Cancellation is rethrown so the coroutine ends as cancelled rather than being
                // turned into a failed result.
                throw ce
            } catch (ex: Exception) {
                System.err.println("NightFront: the transit prediction failed: $ex")
                // A failure is still stored as a result carrying the selection, so findResultFor
                // matches it and the problem text can be shown.
                PhotometryRun(request = request, transit = null, sources = emptyList(), problem = TransitText.describePredictionFailure(ex), notes = selection)
            }
            // A newer prediction or a reset has bumped the counter since this request began, so
            // this result belongs to an outdated request and is dropped without touching the
            // current one.
            if (requestNo != requestCounter.get()) return // superseded by a newer prediction
            result = resultAfter
            // Drop a selection the new list no longer holds.
            if (selectedId != null &&
                resultAfter.transit?.candidates?.any { WindowFormatter.rowKey(it) == selectedId } != true
            ) {
                // Clears a selected row that no longer appears among the new candidates, which
                // includes a result with no transit list.
                selectedId = null
            }
        } finally {
            // Only the latest request clears the flag.
            if (requestNo == requestCounter.get()) {
                predicting = false
            }
        }
    }

    /**
     * Assemble one result: re-read the cache only when its fingerprint changed, then predict for
     * the request. Runs on the Default dispatcher.
     */
    private fun buildResult(request: TransitRequest, selection: List<Any>): PhotometryRun {
        // The factory builds a fresh cache on each call, so the fingerprint decides whether the
        // snapshot can be reused.
        val snapshot = loadSnapshot(transitSourceFactory())
        // With no elements the predictor is not called and the transit list stays null.
        val transit = if (snapshot.mergedElements.isEmpty()) null else {
            TransitPredictor.predictTransits(
                records = snapshot.mergedElements,
                nightDate = request.date,
                location = request.location,
                criteria = request.criteria,
                minimumDepthMmag = request.limit,
                windowHalfSeconds = request.seconds,
                filters = request.transitConfig,
            )
        }
        // A load problem takes precedence; the offline hint appears only when the elements are
        // empty and no problem was reported.
        val problem = snapshot.problem ?: if (snapshot.mergedElements.isEmpty())
            "No transit elements cached. Press Refresh once online; the list then works offline."
        else null
        return PhotometryRun(
            request = request,
            transit = transit,
            sources = snapshot.sources,
            problem = problem,
            notes = selection,
        )
    }

    /**
     * The last cache load, keyed by the elements file's signature and the cache's status. A load
     * failure is cached like a success.
     */
    @Volatile
    private var cache: CacheSnapshot? = null

    private fun loadSnapshot(source: TransitElementsCache): CacheSnapshot {
        val path = source.path
        val fingerprint = try {
            describeFile(path) + "|" + source.describeStatus()
        } catch (ex: IOException) {
            // A file that cannot be examined yields an empty, uncached snapshot with the problem.
            System.err.println("NightFront: the transit elements cache $path could not be examined: $ex")
            // This snapshot is returned without being stored, so the next call examines the file
            // again.
            return CacheSnapshot("", emptyList(), emptyList(),
                TransitText.describeCacheFailure(path.toString(), ex))
        }
        // The file is re-read only when its path, last-modified time, size or cache status
        // changed; otherwise the previous snapshot, including a failed one, is reused.
        cache?.takeIf { it.fingerprint == fingerprint }?.let { return it }

        // Incremented only when the file is actually re-read, never on a fingerprint hit.
        cacheGeneration++

        val refreshed = when (val outcome = source.read()) {
            is TransitElementsCache.CacheReadResult.Loaded -> CacheSnapshot(
                fingerprint = fingerprint,
                mergedElements = mergePlanets(outcome.file),
                sources = outcome.file.sections.map {
                    FetchReport(it.source, it.fetchedAtUtc, it.planets.size, it.skipped)
                },
                problem = null,
            )
            is TransitElementsCache.CacheReadResult.Missing ->
                CacheSnapshot(fingerprint, emptyList(), emptyList(), null)
            is TransitElementsCache.CacheReadResult.Failed ->
                CacheSnapshot(fingerprint, emptyList(), emptyList(), outcome.message)
        }
        // A Missing or Failed outcome is stored like a success, so an unchanged broken file is not
        // read again.
        cache = refreshed
        return refreshed
    }

    /** Download fresh transit elements into the cache on the IO dispatcher, then repredict.
     *  A second call while one runs does nothing. */
    suspend fun refreshElements(analysisState: AnalysisState) {
        if (refreshing) return
        refreshing = true
        try {
            val fetchOutcome = try {
                withContext(Dispatchers.IO) {
                    val httpClient = clientFactory()
                    try {
                        // The fetcher writes into its own cache instance; the next prediction sees
                        // the change through the file's new fingerprint.
                        val result = ElementFetcher(httpClient).fetchAll(transitSourceFactory())
                        result.outcomes.map { it.ok to it.message }
                    } finally {
                        // The client is closed even when the fetch throws.
                        httpClient.close()
                    }
                }
            } catch (e: CancellationException) {
                throw e
            } catch (ex: Exception) {
                val message = ex.message ?: ex::class.simpleName
                listOf(false to "The transit elements could not be refreshed ($message).")
            }
            statusMessages = fetchOutcome.map { it.second }
            // Every message is shown in the status, and only those whose outcome failed are also
            // listed as errors.
            errorMessages = fetchOutcome.filter { !it.first }.map { it.second }
        } finally {
            // The flag covers only the download; it is cleared before the reprediction that
            // follows, which runs only if no exception escaped.
            refreshing = false
        }
        // The elements changed, so the list repredicts.
        predictTransits(analysisState)
    }

    /**
     * One cached load: its fingerprint, the merged elements, the per-source reports, or the
     * failure that made the load impossible.
     */
    private class CacheSnapshot(
        val fingerprint: String,
        val mergedElements: List<ElementsRecord>,
        val sources: List<FetchReport>,
        val problem: String?,
    )

}
