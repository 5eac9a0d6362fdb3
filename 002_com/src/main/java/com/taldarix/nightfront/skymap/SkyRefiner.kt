/*
 * Builds a RefineResult for a field by combining a star-catalogue cone search with the survey
 * tiles that cover the field. The cone search is started first on its own daemon thread. Tile
 * fetches then run on a four-thread pool, and only after every tile task has finished does the
 * caller's thread wait for the search through awaitResult. The tile map and both counters are
 * written by pool threads at once, so they use concurrent and atomic types. levelFor picks the
 * tile level, and a null level skips tile fetching entirely.
 */
package com.taldarix.nightfront.skymap

import java.util.concurrent.Callable
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executors
import java.util.concurrent.FutureTask
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.max

internal object SkyRefiner {
    fun refine(
        field: SnapField,
        catalog: VizierStarCatalog?,
        loader: HipsTileLoader?,
        survey: HipsSurvey,
        isCancelled: () -> Boolean,
    ): RefineResult {
        // The catalogue snapshot runs on its own thread while the tiles are probed.
        val gaia = catalog?.let { starCatalog ->
            FutureTask {
                // fetchSnapshot turns any throwable into Unavailable, so this task normally
                // completes with a value rather than an exception.
                fetchSnapshot(starCatalog, field)
            }.also { task ->
                Thread(task, "sky-snap-gaia").apply {
                    // Daemon, so a search still running after the caller gives up on a cancel does
                    // not keep the JVM alive.
                    isDaemon = true
                    start()
                }
            }
        }

        // Null when the survey is invalid or galactic; no tiles are then fetched and the result
        // records level 0.
        val level = levelFor(survey, field)
        val starMasks = ConcurrentHashMap<Long, ByteArray>()
        val resolvedCount = AtomicInteger(0)
        val matchedCount = AtomicInteger(0)
        // Stays 0 when tiles are skipped; it becomes the result's candidateCount.
        var probedCount = 0
        if (loader != null && level != null && !isCancelled()) {
            val projection = TangentPlane.toVector(field.center.ra, field.center.dec)
            val pixels = HealpixTiles.pixelsCovering(level, projection, Math.toRadians(field.radiusDeg))
            probedCount = pixels.size
            val pool = Executors.newFixedThreadPool(4) { command ->
                Thread(command, "sky-snap-fetch").apply { isDaemon = true }
            }
            try {
                val work = ArrayList<Callable<Unit>>(pixels.size)
                for (pixel in pixels) {
                    work.add(Callable {
                        // Cancel is checked once per tile as its task starts; a fetch already
                        // under way runs to completion.
                        if (!isCancelled()) {
                            when (val fetch = loader.loadTile(survey, level, pixel)) {
                                is TileFetchResult.Present -> {
                                    // Absent tiles leave no entry, so the map holds only tiles
                                    // that returned bytes.
                                    starMasks[pixel] = fetch.bytes
                                }
                                TileFetchResult.Absent -> Unit
                                // Every failed tile is counted in matchedCount;
                                // those flagged retryable also in resolvedCount.
                                is TileFetchResult.Unavailable -> {
                                    matchedCount.incrementAndGet()
                                    if (fetch.offline) {
                                        resolvedCount.incrementAndGet()
                                    }
                                }
                            }
                        }
                    })
                }
                // invokeAll blocks until every task has finished, so the counters and map read
                // below are complete.
                pool.invokeAll(work)
            } finally {
                // shutdownNow interrupts any stragglers, and the wait for them is capped at 5
                // seconds.
                pool.shutdownNow()
                pool.awaitTermination(5, TimeUnit.SECONDS)
            }
        }

        var constellations: DoubleArray? = null
        var gaiaIdle = false
        var gaiaError: String? = null
        if (gaia != null) {
            when (val result = awaitResult(gaia, isCancelled)) {
                is ConeResult.Loaded -> {
                    // A table with zero stars yields null data, the same as having no catalogue at
                    // all.
                    constellations = if (result.table.starCount > 0) result.table.xyz else null
                }
                is ConeResult.Unavailable -> {
                    // The result's valid field carries this offline flag; it stays false when the
                    // search loaded or there was no catalogue.
                    gaiaIdle = result.offline
                    gaiaError = result.detail
                }
            }
        }

        return RefineResult(
            data = constellations,
            valid = gaiaIdle,
            message = gaiaError,
            params = survey,
            level = level ?: 0,
            starMasks = starMasks.toMap(),
            candidateCount = probedCount,
            resolvedCount = resolvedCount.get(),
            matchedCount = matchedCount.get(),
        )
    }

    // Polls the snapshot so that a cancel is noticed while the query is still running.
    private fun awaitResult(task: FutureTask<ConeResult>, isCancelled: () -> Boolean): ConeResult {
        while (!isCancelled()) {
            try {
                // Waits in 250 ms slices, so a cancel is noticed within about that long.
                return task.get(250, TimeUnit.MILLISECONDS)
            } catch (stillRunning: TimeoutException) {
                // keep waiting
            } catch (failed: ExecutionException) {
                // Prefers the cause's message; the wrapper's text is used when the cause has none.
                return ConeResult.Unavailable(false, failed.cause?.message ?: failed.toString())
            }
        }
        // A cancel yields Unavailable with offline false, so valid ends up false.
        return ConeResult.Unavailable(false, "Refine was stopped")
    }

    // Starts at the level matching the field's scale and steps down while the
    // field needs more than 256 tiles, never below the survey's minimum level.
    fun levelFor(survey: HipsSurvey, field: SnapField): Int? {
        if (!survey.isValid || survey.isGalactic) return null
        var level = HealpixTiles.levelForScale(survey.maxOrder, survey.tileWidth, field.workScaleArcsec)
        val projection = TangentPlane.toVector(field.center.ra, field.center.dec)
        val radius = Math.toRadians(field.radiusDeg)
        // The floor is max(minOrder, 0), so a negative minOrder still stops at 0; at the floor the
        // level is kept even if more than 256 tiles are needed.
        while (level > max(survey.minOrder, 0) &&
            HealpixTiles.pixelsCovering(level, projection, radius).size > 256
        ) {
            level--
        }
        return level
    }

    private fun fetchSnapshot(catalog: VizierStarCatalog, field: SnapField): ConeResult {
        return try {
            // Uses the field centre and radius in degrees, with a fixed last argument of 13.5.
            catalog.coneSearch(field.center.ra, field.center.dec, field.radiusDeg, 13.5)
        } catch (t: Throwable) {
            // Catches Throwable, not just Exception, so errors also become Unavailable instead of
            // failing the task.
            ConeResult.Unavailable(false, t.message ?: t.toString())
        }
    }
}
