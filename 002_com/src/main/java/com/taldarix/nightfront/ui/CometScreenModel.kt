/*
 * Holds the Compose-observable state for a comet and asteroid screening view. It also runs the
 * refresh that turns the on-disk small-body cache into a sighting table. refreshResults reads the
 * cache on the IO dispatcher, reusing the last snapshot while the file's fingerprint is unchanged,
 * then either records a problem label or runs DiscoveryScreener over the cached candidates.
 * resolveTargets fetches both kinds into the cache, records failures in queryText, then calls
 * refreshResults. A shared request counter lets reset and newer refreshes supersede older ones, so
 * only the latest refresh writes screenState or clears refreshing.
 */
package com.taldarix.nightfront.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.taldarix.nightfront.astro.TwilightCalculator
import com.taldarix.nightfront.discovery.DiscoveryScreener
import com.taldarix.nightfront.discovery.ScreeningRequest
import com.taldarix.nightfront.discovery.SmallBodyCache
import com.taldarix.nightfront.discovery.SmallBodyFetcher
import io.ktor.client.HttpClient
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.time.Instant
import java.time.LocalDate
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext

class CometScreenModel {

    /**
     * Called on every refresh and fetch; the default hands back one lazily created cache that all
     * instances share through the companion.
     */
    val sourceFactory: () -> SmallBodyCache = { defaultSource }
    /**
     * A new client is made for each resolveTargets call and closed in its finally block.
     */
    val httpClientFactory: () -> HttpClient = { SmallBodyFetcher.createClient() }
    /**
     * Supplies both the fetch timestamp and the epoch second from which dateFor derives the local
     * date.
     */
    val clock: () -> Instant = { Instant.now() }
    private val dispatcher: CoroutineDispatcher = kotlinx.coroutines.Dispatchers.Default
    /**
     * Joins path, modification time and size into the cache fingerprint, so a rewrite that changes
     * either forces readCache to rebuild; the Files calls may throw IOException, which readCache
     * catches.
     */
    private val pathDescriber: (Path) -> String = { path ->
        if (Files.exists(path)) "$path|${Files.getLastModifiedTime(path)}|${Files.size(path)}"
        else "$path|missing"
    }

    var magnitudeText: String by mutableStateOf("10.0")
        private set
    var filter: TargetKind by mutableStateOf(TargetKind.Both)
        private set
    var pageCount: Int by mutableStateOf(1)
        private set

    fun updateMagnitudeText(s: String) { magnitudeText = s }
    fun updateFilter(value: TargetKind) { filter = value }
    /**
     * Values below one are clamped, so 0 or -3 become 1.
     */
    fun updatePageCount(count: Int) { pageCount = count.coerceAtLeast(1) }

    var sortOrder: SortKey by mutableStateOf(SortKey.Peak)
        private set
    var ascending: Boolean by mutableStateOf(SortKey.Peak.ascending)
        private set

    /**
     * Pressing the active key flips the direction, so pressing it twice restores the first; a
     * different key becomes active with that key's own default direction.
     */
    fun toggleSortOrder(key: SortKey) {
        if (key == sortOrder) ascending = !ascending
        else { sortOrder = key; ascending = key.ascending }
    }

    // --- cache & screen state ---

    var cacheEntry: DiskSnapshot? by mutableStateOf(null)
        private set
    /**
     * Items records the target list the table was computed for; screenStateFor compares against
     * it.
     */
    var screenState: SightingTable? by mutableStateOf(null)
        private set
    /**
     * Set when a refresh starts and cleared only by a refresh that still holds the latest request
     * number, or by reset.
     */
    var refreshing: Boolean by mutableStateOf(false)
        private set
    var resolving: Boolean by mutableStateOf(false)
        private set
    /**
     * Summary of failed fetches from the last resolveTargets, or null when none failed.
     */
    var queryText: String? by mutableStateOf(null)
        private set
    var refreshCount: Int by mutableStateOf(0)
        private set

    /**
     * Each refresh takes the next number and reset also bumps it; a refresh whose number is no
     * longer current drops its result.
     */
    private val requestCounter = AtomicInteger()

    /**
     * Written from readCache on the IO dispatcher, hence volatile; lastEntry memoises the snapshot
     * for fingerprint comparison.
     */
    @Volatile private var rebuildCount: Int = 0
    @Volatile private var lastEntry: DiskSnapshot? = null

    // --- parsed magnitude limit ---

    val magnitudeLimit: Double?
        get() = magnitudeText.trim().toDoubleOrNull().let { if (it != null && it.isFinite()) it else null }

    // --- computed properties ---

    fun dateFor(target: AnalysisState): LocalDate =
        TwilightCalculator.localDateOf(clock().epochSecond, target.location)

    /**
     * Uses list equality, so a table built for earlier targets is not shown against a different
     * target list.
     */
    fun screenStateFor(list: List<Any?>): SightingTable? {
        val s = screenState ?: return null
        return if (s.items == list) s else null
    }

    /**
     * False while nothing has been read yet; true only for a snapshot with no stamps and no
     * problem.
     */
    val isCacheEmpty: Boolean
        get() {
            val e = cacheEntry ?: return false
            return e.hasNoStamps && e.problem == null
        }

    /**
     * A config error takes precedence over the still-resolving message.
     */
    fun validationMessage(target: AnalysisState): String? {
        target.configError()?.let { return it }
        if (!target.targetsResolved()) {
            return "Targets are still resolving from the loaded config — you can add it once they finish."
        }
        return null
    }

    fun createQueryState(query: String?): QueryState =
        QueryState(initialQuery = query, initialLimitText = magnitudeText, fromDiscovery = true)

    fun isValid(target: AnalysisState): Boolean = validationMessage(target) == null

    // --- actions ---

    fun reset() {
        // Bumping the counter makes a running refresh discard its result and leave refreshing
        // alone, which is why refreshing is cleared here.
        requestCounter.incrementAndGet()
        screenState = null
        refreshing = false
        queryText = null
        refreshCount = refreshCount + 1
    }

    suspend fun refreshResults(target: AnalysisState) {
        val request = requestCounter.incrementAndGet()
        refreshing = true
        try {
            val entry: DiskSnapshot = try {
                withContext(kotlinx.coroutines.Dispatchers.IO) { sourceFactory().readCache() }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                System.err.println("NightFront: the small-body cache could not be read: $e")
                // A read failure becomes a snapshot carrying a problem, so it takes the no-screen
                // branch below.
                DiskSnapshot(fingerprint = "", candidates = emptyList(), stamps = emptyList(), problem = SummaryText2.cacheErrorMessage(e))
            }
            // Superseded during the read: state is left untouched and the finally block leaves
            // refreshing to the newer request.
            if (request != requestCounter.get()) return

            // A memoised snapshot is the same object, so an unchanged cache does not reassign
            // observable state.
            if (entry !== cacheEntry) cacheEntry = entry

            val targets = target.targets
            val date = dateFor(target)
            val limitNights = 365
            val limit = magnitudeLimit

            // No screen runs on a cache problem, an empty cache or an unparsable limit. Text "abc"
            // with stamps present yields the typing hint; the same text with an empty cache yields
            // a null label.
            if (entry.problem != null || entry.hasNoStamps || limit == null) {
                val problem = entry.problem
                    ?: if (limit == null && !entry.hasNoStamps) "Type a magnitude limit, such as 10.0." else null
                screenState = SightingTable(
                    items = targets,
                    source = null,
                    date = date,
                    count = limitNights,
                    label = problem
                )
            } else {
                // This local shadows the property, which is written through this below once the
                // request is confirmed current.
                var screenState: SightingTable
                try {
                    val r = ScreeningRequest(
                        entry.candidates,
                        target.location,
                        target.twilight,
                        limit,
                        target.horizon,
                        target.minAltitudeDeg,
                        date,
                        limitNights
                    )
                    // Abandons the screen as soon as a newer refresh has started.
                    val result = DiscoveryScreener.screenAll(r, dispatcher) {
                        if (request != requestCounter.get()) throw SupersededException()
                    }
                    screenState = SightingTable(
                        items = targets,
                        source = result,
                        date = date,
                        count = limitNights,
                        label = null
                    )
                } catch (_: SupersededException) {
                    // A superseded screen returns without writing anything.
                    return
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    // Other failures become a table with an error label rather than propagating.
                    System.err.println("NightFront: the comet and asteroid screen failed: $e")
                    screenState = SightingTable(
                        items = targets,
                        source = null,
                        date = date,
                        count = limitNights,
                        label = SummaryText2.screenErrorMessage(e)
                    )
                }

                // Checked again because reset or a newer refresh may have begun after the screen's
                // last callback.
                if (request != requestCounter.get()) return
                this.screenState = screenState
            }
        } finally {
            if (request == requestCounter.get()) refreshing = false
        }
    }

    private fun SmallBodyCache.readCache(): DiskSnapshot {
        val file = path
        val fingerprint = try {
            "${pathDescriber(file)}|${label}"
        } catch (e: IOException) {
            System.err.println("NightFront: the small-body cache $file could not be examined: $e")
            return DiskSnapshot(fingerprint = "", candidates = emptyList(), stamps = emptyList(), problem = SummaryText2.cacheErrorMessage(e))
        }

        // Returning the stored object itself is what lets the identity check in refreshResults
        // skip reassignment.
        lastEntry?.let { cached -> if (cached.fingerprint == fingerprint) return cached }
        rebuildCount++

        val entry: DiskSnapshot = when (val state = read()) {
            is SmallBodyCache.CacheState.Loaded -> {
                // Sections are looked up by kind and absent ones are dropped, so candidates and
                // stamps cover only the sections present.
                val sections = listOf("comet", "asteroid").mapNotNull { state.file.findSection(it) }
                val candidates = sections.flatMap { it.rows }
                val stamps = sections.map { section ->
                    FileStamp(
                        kind = section.kind,
                        fetchedAtUtc = section.fetchedAtUtc,
                        rowCount = section.rows.size,
                        skippedCount = section.skipped,
                        hasCustomBounds = section.hasCustomBounds
                    )
                }
                DiskSnapshot(fingerprint = fingerprint, candidates = candidates, stamps = stamps, problem = null)
            }
            is SmallBodyCache.CacheState.Missing ->
                DiskSnapshot(fingerprint = fingerprint, candidates = emptyList(), stamps = emptyList(), problem = null)
            is SmallBodyCache.CacheState.Invalid ->
                DiskSnapshot(fingerprint = fingerprint, candidates = emptyList(), stamps = emptyList(), problem = state.message)
        }

        // Loaded, Missing and Invalid results are all memoised; the IOException path above returns
        // before this and is not.
        lastEntry = entry
        return entry
    }

    suspend fun resolveTargets(target: AnalysisState) {
        // A call made while a fetch is running returns at once and triggers no refresh.
        if (resolving) return
        resolving = true
        try {
            val failures: List<Pair<String, String>> = try {
                withContext(kotlinx.coroutines.Dispatchers.IO) {
                    val client = httpClientFactory()
                    try {
                        val source = sourceFactory()
                        val now = clock()
                        val kinds = listOf("comet", "asteroid")
                        val failed = mutableListOf<Pair<String, String>>()
                        // Kinds are fetched one after another with the same client and timestamp;
                        // only Failed outcomes are collected.
                        for (kind: String in kinds) {
                            when (val outcome = source.fetch(kind, client, now)) {
                                is SmallBodyFetcher.FetchOutcome.Failed -> failed.add(kind to outcome.message)
                                else -> {}
                            }
                        }
                        failed
                    } finally {
                        // Closed even when a fetch throws.
                        client.close()
                    }
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // An exception escaping the fetch block counts as a failure for both kinds, using
                // its message or else its class name.
                listOf("comet" to (e.message ?: e::class.simpleName.orEmpty()), "asteroid" to (e.message ?: e::class.simpleName.orEmpty()))
            }
            queryText = if (failures.isEmpty()) null else SummaryText2.fetchFailureMessage(failures)
        } finally {
            // Cleared before the refresh, so a new fetch can be started while results are being
            // recomputed.
            resolving = false
        }
        // Runs even after failed fetches, so whatever the cache already holds is still screened.
        refreshResults(target)
    }

    fun sightingRows(list: List<Any?>, labels: Map<String, String>): List<ProjectRow> {
        // Empty when the stored table belongs to other targets or carries only a problem label
        // without a screen result.
        val table = screenStateFor(list) ?: return emptyList()
        val result = table.source ?: return emptyList()
        return ObservationListBuilder.buildRows(result.candidates, table.date, table.count, labels, filter, pageCount, sortOrder, ascending)
    }

    class QueryState(
        val initialQuery: String?,
        val initialLimitText: String,
        val fromDiscovery: Boolean
    )

    // --- companion ---

    companion object {
        /**
         * Created once, on first use by any instance's default source factory.
         */
        private val defaultSource: SmallBodyCache by lazy { SmallBodyCache() }
    }
}
