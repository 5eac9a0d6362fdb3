package com.taldarix.nightfront.processing

import java.nio.file.Files
import java.nio.file.Path
import java.time.Duration
import java.time.Instant
import kotlinx.serialization.json.Json

/** The pure core of one measurement run: what to measure, what to skip and
 *  why, and how a finished scan becomes per-frame rows. */
object MeasurementPlanner {

    /** The lenient decoding used for the measure-result JSON. */
    private val JSON = Json(from = Json.Default) {
        // Unknown keys are ignored. With coerceInputValues, a null or unknown enum value for a
        // field that has a default falls back to that default.
        ignoreUnknownKeys = true
        coerceInputValues = true
    }

    /** One frame reduced to what planning needs: identity, filter label,
     *  capture instant, and the resumable-run stamp. */
    data class Candidate(
        val path: Path,
        val filter: String?,
        val dateObs: Instant?,
        val stamp: String?,
    )

    /** What the review shows for one frame. */
    sealed interface FrameStatus {
        /** `fromCache` marks a measurement reused from the cache rather
         *  than produced by the latest run. */
        data class Measured(val measurement: FrameMeasurement, val fromCache: Boolean) : FrameStatus
        data object Offline : FrameStatus
        data object Missing : FrameStatus
        data class Unmeasured(val reason: String) : FrameStatus
    }

    data class ResultRow(
        val path: Path,
        val filter: String?,
        val dateObs: Instant?,
        val status: FrameStatus,
        val stamp: String?,
    ) {
        /**
         * fileName is null for a root path, so the full path is shown instead.
         */
        val displayName: String get() = path.fileName?.toString() ?: path.toString()
        val measurement: FrameMeasurement? get() = (status as? FrameStatus.Measured)?.measurement
    }

    /** The partition of one batch. `toMeasure` keeps the order of
     *  `candidates`. */
    data class MeasurePlan(
        val candidates: List<Candidate>,
        val toMeasure: List<Path>,
        val cached: Map<Path, FrameMeasurement>,
        val offline: List<Path>,
        val missing: List<Path>,
        val untrackable: List<Path>,
        val missingNote: String?,
    ) {
        val isNothingToMeasure: Boolean get() = toMeasure.isEmpty()

        val summary: String?
            get() {
                val parts = buildList {
                    if (cached.isNotEmpty()) add("${cached.size} already measured")
                    if (offline.isNotEmpty()) add("${offline.size} skipped (not on this machine — pin them to review)")
                    if (untrackable.isNotEmpty()) {
                        add("${untrackable.size} carry no DATE-OBS and cannot be tracked across an Organize (re-measured every time)")
                    }
                }
                // With no cached, offline or untrackable frames there is no main line, even when
                // frames are queued.
                val main = if (parts.isEmpty()) null else "${toMeasure.size} to measure; " + parts.joinToString(", ")
                val line = listOfNotNull(main, missingNote)
                return if (line.isEmpty()) null else line.joinToString(" — ")
            }
    }

    /** The plan truth table: missing frames are dropped, cache hits reused,
     *  offline frames skipped, and the rest scheduled for measurement. */
    fun plan(
        candidates: List<Candidate>,
        source: PixelSource,
        cache: MeasurementCache?,
        isFramePresent: (Path) -> Boolean,
        isOffline: (Path) -> Boolean,
    ): MeasurePlan {
        // Frames with no filter are grouped under "?", the same label the request uses.
        val pathsByFilter = candidates.groupBy({ it.filter ?: "?" }, { it.path })
        val partitioned = FramePartitioner.resolve(candidates.map { it.path }, pathsByFilter, isFramePresent)
        val missing = partitioned.missing.toSet()
        val cached = linkedMapOf<Path, FrameMeasurement>()
        val toMeasure = mutableListOf<Path>()
        val offline = mutableListOf<Path>()
        val untrackable = mutableListOf<Path>()
        for (c in candidates) {
            // Missing frames are dropped before the cache is consulted, so a cached measurement
            // never revives a frame that is gone.
            if (c.path in missing) continue
            // The cache is checked before the offline test, so an offline frame with a cached
            // measurement still shows as measured.
            val hit = cache?.lookup(source, c.dateObs, c.path, c.stamp)
            if (hit != null) {
                cached[c.path] = hit
                continue
            }
            if (isOffline(c.path)) {
                offline.add(c.path)
                continue
            }
            // Frames without DATE-OBS are still measured. They are listed separately because the
            // cache cannot key them across an Organize.
            if (c.dateObs == null) untrackable.add(c.path)
            toMeasure.add(c.path)
        }
        // The missing list keeps the partitioner's order, not the order of the candidates.
        return MeasurePlan(candidates, toMeasure, cached, offline, partitioned.missing, untrackable, partitioned.describeMissing())
    }

    /** Why a run failed, or null when the run simply succeeded. */
    fun describeRunFailure(
        outcome: RunOutcome,
        result: MeasurementRunResult?,
        fileName: String,
    ): String? = when {
        // Success needs at least one frame and no error. A result that carries an error is
        // reported ahead of any process outcome.
        result != null && result.frames.isNotEmpty() && result.error == null -> null
        result?.error != null -> result.error
        outcome is RunOutcome.Failed -> outcome.reason
        outcome is RunOutcome.Cancelled -> "cancelled before the measurements were written"
        outcome is RunOutcome.NotStarted -> outcome.reason
        // The exit code is known only for a FinishedUnparsed outcome. Any other outcome shows "?".
        result == null -> "PixInsight exited (${(outcome as? RunOutcome.FinishedUnparsed)?.exitCode ?: "?"}) but $fileName is missing or unreadable"
        // A null finishedAt means the script stopped partway through the batch, so only the frames
        // before that point have rows.
        result.finishedAt == null -> "PixInsight exited (${(outcome as? RunOutcome.Completed)?.exitCode ?: "?"}) without finishing the measurement — the frames it had not reached were not measured"
        else -> "PixInsight finished but reported no measurements and no reason"
    }

    /** Turn a finished run into rows.
     *
     *  `failure` is an already-resolved reason ([describeRunFailure]) that
     *  takes precedence over the run's own error. */
    fun buildRows(
        plan: MeasurePlan,
        result: MeasurementRunResult?,
        failure: String? = null,
    ): List<ResultRow> {
        val measured = plan.toMeasure.toSet()
        val missing = plan.missing.toSet()
        val offline = plan.offline.toSet()
        val mismatch = result?.isValidSubframeRun() == true
        // The note is chosen in this order: the caller's resolved failure, then the run's own
        // error, then the column-count mismatch. It is shown only for submitted frames that got no
        // fresh measurement.
        val arrayOrderNote = failure ?: result?.error ?: result?.takeIf { it.isValidSubframeRun() }?.let {
            "SubframeSelector returned ${it.columnCount} measurement columns, expected 31 — refusing to read the table by position"
        }
        return plan.candidates.map { c ->
            val status: FrameStatus = when {
                c.path in missing -> FrameStatus.Missing
                c.path in offline -> FrameStatus.Offline
                // The order matters here. Missing wins over offline, and both win over a cache
                // hit.
                c.path in plan.cached -> FrameStatus.Measured(plan.cached.getValue(c.path), true)
                c.path !in measured -> FrameStatus.Unmeasured("was not submitted for measurement")
                else -> {
                    // A column mismatch makes every positional row untrustworthy.
                    val fresh = if (mismatch) null else result?.let { findMeasurement(it, c.path.toString()) }
                    when {
                        fresh != null -> FrameStatus.Measured(fresh, false)
                        arrayOrderNote != null -> FrameStatus.Unmeasured(arrayOrderNote)
                        else -> FrameStatus.Unmeasured("PixInsight could not measure it")
                    }
                }
            }
            ResultRow(c.path, c.filter, c.dateObs, status, c.stamp)
        }
    }

    /** Write fresh (not cached) measurements whose tool matches
     *  [measuredBy] to the cache. Returns the number stored. */
    fun reapply(cache: MeasurementCache, source: PixelSource, rows: List<ResultRow>, measuredBy: String): Int {
        var stored = 0
        for (row in rows) {
            val status = row.status as? FrameStatus.Measured ?: continue
            // A measurement without measuredBy counts as "subframeselector". Cached rows are never
            // stored again.
            val rowTool = status.measurement.measuredBy ?: "subframeselector"
            if (!status.fromCache && rowTool == measuredBy) {
                cache.store(source, row.dateObs, status.measurement, row.stamp)
                stored++
            }
        }
        return stored
    }

    /** Rough run-time estimate: ten minutes plus half a minute per frame. */
    fun estimateRunTime(frameCount: Int): Duration = Duration.ofMinutes(10 + frameCount.coerceAtLeast(0) / 2L)

    /** Build the measurement request for [frames], writing its result into
     *  [directory] and labelling each frame with its candidate's filter. */
    fun buildReviewRequest(
        frames: List<Path>,
        directory: Path,
        capabilities: PixInsightCapabilities,
        candidates: List<Candidate>,
    ): MeasurementRun {
        // The name is fixed, so a second run in the same directory overwrites the earlier result.
        val resultPath = directory.resolve("measure-review-result.json")
        return MeasurementRun(
            frames,
            resultPath,
            capabilities,
            candidates.associate { it.path to (it.filter ?: "?") },
        )
    }

    /** Parse a finished scan's JSON, or null when PixInsight left nothing
     *  readable. */
    fun readRunResult(path: Path): MeasurementRunResult? = when {
        // Unreadable or malformed JSON also yields null, because runCatching swallows the parse
        // error.
        !Files.exists(path) -> null
        else -> runCatching { JSON.decodeFromString(MeasurementRunResult.serializer(), Files.readString(path)) }.getOrNull()
    }
}
