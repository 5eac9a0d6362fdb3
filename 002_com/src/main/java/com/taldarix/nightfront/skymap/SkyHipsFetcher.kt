package com.taldarix.nightfront.skymap

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

/**
 * Loads HiPS coverage and tiles for the visible sky on background threads, retries
 * tiles that could not be fetched, and tracks which tiles are settled.
 *
 * A tile that fetches "present" but fails the caller's validity check is evicted and
 * fetched again later; two invalid reads for the same tile settle it anyway.
 */
internal class SkyHipsFetcher(
    private val source: HipsTileLoader,
    private val validator: (HipsTexKey, ByteArray) -> Boolean,
    private val onChanged: () -> Unit,
    private val clock: () -> Long = { System.currentTimeMillis() },
    backoffMs: Long = 250L,
    threads: Int = 4,
    private val failureBackoff: Long = 30_000L,
) : AutoCloseable {
    private val backoff = Settler(backoffMs)
    private val threadCounter = AtomicInteger()

    private val fetchPool: ExecutorService =
        Executors.newFixedThreadPool(threads) { job -> Thread(job, "sky-hips-fetch-${threadCounter.incrementAndGet()}").apply { isDaemon = true } }

    private val settlePool: ScheduledExecutorService =
        Executors.newSingleThreadScheduledExecutor { job -> Thread(job, "sky-hips-settle").apply { isDaemon = true } }

    private val settled: MutableSet<HipsTexKey> = ConcurrentHashMap.newKeySet()
    private val inFlight: MutableSet<HipsTexKey> = ConcurrentHashMap.newKeySet()
    private val attemptTimes = ConcurrentHashMap<HipsTexKey, Long>()

    /** Every survey the canvas has asked about, keyed by survey id. */
    private val recordsById = ConcurrentHashMap<String, HipsSurvey>()

    /** Per-survey result of the coverage fetch:
     *  absent = hasn't been loaded yet, [NOT_FOUND_MARKER] = this survey has no
     *  coverage, anything else = the loaded coverage. */
    private val loadedById = ConcurrentHashMap<String, Any>()
    private val pendingIds: MutableSet<String> = ConcurrentHashMap.newKeySet()
    private val retryAfter = ConcurrentHashMap<String, Long>()

    /** Counts fetched tiles that failed the validity check and were evicted. */
    private val storedCount = AtomicInteger()

    private val failureCounts = ConcurrentHashMap<HipsTexKey, Int>()

    @Volatile
    private var currentTiles: List<HipsTexKey> = emptyList()

    // Membership snapshot of [currentTiles], swapped alongside it — lets
    // [settleTile] decide "still wanted?" with an O(1) lookup.
    @Volatile
    private var currentTileSet: Set<HipsTexKey> = emptySet()

    // Kept in a field so close() removes the same listener instance that init added; a fresh
    // lambda would not match it.
    private val invalidateListener: (surveyId: String, failedPaths: List<String>) -> Unit =
        { surveyId, failedPaths -> invalidate(surveyId, failedPaths) }

    init {
        source.addRecoveryListener(invalidateListener)
    }

    fun isSettled(tile: HipsTexKey): Boolean = tile in settled

    /**
     * Returns the already-loaded coverage of [survey] if it has arrived, otherwise
     * starts the fetch on the background pool and returns null immediately.
     */
    fun requestTile(survey: HipsSurvey): CellIndex? {
        val cached = loadedById[survey.id]
        if (cached != null) {
            // NOT_FOUND_MARKER is not a Frame, so a survey with no coverage keeps returning null
            // without being fetched again.
            return cached as? CellIndex
        }
        val backedOffUntil = retryAfter[survey.id]
        if (backedOffUntil != null && clock() < backedOffUntil) {
            return null
        }
        // Only the first caller for an id starts a fetch. The id stays pending after Loaded or
        // NotFound because the cache answers first from then on.
        if (pendingIds.add(survey.id)) {
            recordsById[survey.id] = survey
            try {
                fetchPool.execute { fetchRecord(survey) }
            } catch (_: RejectedExecutionException) {
                // A rejected submit happens once the pool is shut down. Clearing the id keeps a
                // later call from treating it as already running.
                pendingIds.remove(survey.id)
            }
        }
        return null
    }

    private fun fetchRecord(survey: HipsSurvey) {
        // An exception from fetchCoverage is handled like Unavailable, so it backs off instead of
        // escaping the worker.
        val result = runCatching { source.fetchMoc(survey) }.getOrDefault(FrameLookup.Unavailable)
        when (result) {
            is FrameLookup.Found -> {
                loadedById[survey.id] = result.frame
                onChanged()
            }
            FrameLookup.None -> {
                loadedById[survey.id] = NOT_FOUND_MARKER
            }
            FrameLookup.Unavailable -> {
                // Let a later request try again once the backoff has passed.
                retryAfter[survey.id] = clock() + failureBackoff
                pendingIds.remove(survey.id)
            }
        }
    }

    val isOnline: Boolean get() = !source.limiter.isOffline()

    /**
     * Called by the canvas with the tiles now visible and the surveys they belong to.
     * All-sky tiles are fetched right away; the rest once the view keyed by [viewKey]
     * has settled.
     */
    fun updateTiles(viewKey: Any, currentTiles: List<HipsTexKey>, surveys: List<HipsSurvey>) {
        for (survey in surveys) {
            recordsById[survey.id] = survey
        }
        this.currentTiles = currentTiles
        // Swapped before any enqueue so workers check against the new view.
        currentTileSet = currentTiles.toHashSet()
        val needFetch = currentTiles.filter { needsSettle(it) && it.isInvalid }
        for (tile in needFetch) {
            enqueueFetch(tile)
        }
        val now = clock()
        val changedSettling = backoff.recordValue(viewKey, now)
        // With no change reported and the view already settled, requeue at once. After a change,
        // check again settleMs later and requeue only if it is still settled then.
        if (!changedSettling && backoff.isSettled(now)) {
            requeueUnsettled()
        } else if (changedSettling) {
            settlePool.schedule({
                if (backoff.isSettled(clock())) {
                    requeueUnsettled()
                }
            }, backoff.settleMs, TimeUnit.MILLISECONDS)
        }
    }

    private fun needsSettle(tile: HipsTexKey): Boolean =
        tile !in settled

    private fun requeueUnsettled() {
        for (tile in currentTiles) {
            if (!tile.isInvalid) {
                enqueueFetch(tile)
            }
        }
    }

    private fun enqueueFetch(tile: HipsTexKey) {
        if (tile in settled) return
        val lastAttempt = attemptTimes[tile]
        // Example: with failureBackoff 30_000, a tile that last failed at t=10_000 is skipped
        // until t=40_000.
        if (lastAttempt != null && clock() - lastAttempt < failureBackoff) return
        // Claimed last, so the early returns above never leave a stale in-flight marker.
        if (!inFlight.add(tile)) return
        try {
            fetchPool.execute { settleTile(tile) }
        } catch (_: RejectedExecutionException) {
            inFlight.remove(tile)
        }
    }

    private fun settleTile(tile: HipsTexKey) {
        var changed = false
        try {
            // A non-all-sky tile that scrolled out of view before a worker picked it up is dropped
            // unfetched.
            if (!tile.isInvalid && tile !in currentTileSet) {
                return
            }
            val survey = recordsById[tile.surveyId] ?: return
            when (val result = if (tile.isInvalid) source.loadAllsky(survey) else source.loadTile(survey, tile.order, tile.ipix)) {
                is TileFetchResult.Present -> {
                    // A validator that throws counts as an invalid read.
                    val valid = runCatching { validator(tile, result.bytes) }.getOrDefault(false)
                    if (valid) {
                        attemptTimes.remove(tile)
                        failureCounts.remove(tile)
                    } else {
                        storedCount.incrementAndGet()
                        runCatching { source.evictTile(survey, source.tilePath(survey, tile)) }
                        attemptTimes[tile] = clock()
                        // merge returns the new count, which is never null here. The first invalid
                        // read gives 1 and is retried after the backoff; the second gives 2 and
                        // settles the tile.
                        val attempts = failureCounts.merge(tile, 1, Int::plus)!!
                        if (attempts >= 2) {
                            settled.add(tile)
                        }
                    }
                    changed = true
                }
                TileFetchResult.Absent -> {
                    settled.add(tile)
                    changed = true
                }
                is TileFetchResult.Unavailable -> {
                    // Neither settles the tile nor counts toward the two-failure limit; it is
                    // retried once failureBackoff has passed.
                    attemptTimes[tile] = clock()
                }
            }
        } finally {
            // Runs on every exit, including early returns and exceptions, so the tile can be
            // enqueued again.
            inFlight.remove(tile)
            if (changed) onChanged()
        }
    }

    /**
     * Demotes the settled tiles of [surveyId] whose paths are in [failedPaths] back to
     * unsettled, unless they already failed the validity check twice.
     */
    fun invalidate(surveyId: String, failedPaths: Collection<String>) {
        val survey = recordsById[surveyId] ?: return
        val failedSet = failedPaths.toHashSet()
        // Tiles that already failed validation twice stay settled.
        val evicted = settled.removeIf { tile ->
            tile.surveyId == surveyId &&
                (failureCounts[tile] ?: 0) < 2 &&
                source.tilePath(survey, tile) in failedSet
        }
        if (evicted) {
            onChanged()
        }
    }

    fun reset() {
        settled.clear()
        attemptTimes.clear()
        failureCounts.clear()
    }

    val storedTileCount: Int get() = storedCount.get()

    override fun close() {
        source.removeRecoveryListener(invalidateListener)
        // Later execute calls are rejected, which requestTile and enqueueFetch absorb.
        settlePool.shutdownNow()
        fetchPool.shutdownNow()
    }

    companion object {
        private val NOT_FOUND_MARKER = Any()
    }
}
