package com.taldarix.nightfront.ui

import co.touchlab.kermit.Logger
import com.taldarix.nightfront.model.HorizonProfile
import com.taldarix.nightfront.ninalog.MoonReportBuilder
import com.taldarix.nightfront.ninalog.MoonSection
import com.taldarix.nightfront.ninalog.MoonSectionTables
import com.taldarix.nightfront.ninalog.MoonTableBuild
import com.taldarix.nightfront.ninalog.MoonVerdictHours
import com.taldarix.nightfront.ninalog.MoonWindowCalculator
import androidx.compose.runtime.mutableStateMapOf
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Composition-independent cache for the precomputed moon tables and verdicts.
 * Builds are launched on the cache's own [scope], so cancelling a caller's own
 * work doesn't cancel a build, and the computation itself runs on [dispatcher].
 *
 * Two kinds of work happen in one build:
 *
 *  - **Tables** — the Moon Report, produced by one
 *    [MoonReportBuilder.buildSectionReport] call.
 *  - **Verdicts** — one [verdictOf] call per site that has a verdict floor.
 *
 * Results stay in the cache for its whole lifetime, so a repeated request with
 * the same key is answered from the stored state.
 */
class MoonTableCache(
    val owner: Any,
    private val scope: CoroutineScope,
    private val dispatcher: CoroutineDispatcher = Dispatchers.Default,
    private val verdictOf: (
        MoonSection,
        MoonTableBuild,
        Double,
        HorizonProfile?,
        Long,
    ) -> MoonVerdictHours? = { section, build, radiusDeg, horizon, fromEpochSec ->
        MoonWindowCalculator.computeSchedule(section, build, radiusDeg, horizon, fromEpochSec)
    },
) {
    private val lock = Any()
    // Compose snapshot state, so readers of tableStateOf see Building switch to the landed result.
    private val tables = mutableStateMapOf<MoonTableKey, MoonTableState>()
    // A plain set, so it is only touched under lock.
    private val inFlight = HashSet<MoonTableKey>()

    // Sample grids memoized per (x, chartWidthInches, thresholdPct).
    private val memo = ConcurrentHashMap<Triple<Double, Double, Int>, List<List<Double?>>>()

    /** The state of the Moon Report table for [key] — [Building] until the run lands. */
    fun tableStateOf(key: MoonTableKey): MoonTableState = tables[key] ?: MoonTableState.Building

    /**
     * Kick off the moon-table run for [key], if there is no state for it yet and none is
     * running. Returns the launched [Job], or null when nothing was launched — so a
     * caller that must await the run can join it, and one that only kicks work off can
     * ignore the result. The run is launched on the cache's [scope] rather than the
     * caller's, and two overlapping requests for the same key dedupe on [inFlight].
     */
    fun startBuild(
        key: MoonTableKey,
        // The table build; defaults to the real MoonReportBuilder pipeline.
        build: ((x: Double, chartWidthInches: Double) -> List<List<Double?>>)
            -> MoonSectionTables? = { buildTable -> computeTable(key, buildTable) },
    ): Job? {
        synchronized(lock) {
            // Check and claim happen atomically. A stored Failed state also blocks rebuilding, so
            // a failed key stays failed for the cache's lifetime.
            if (tables.containsKey(key) || !inFlight.add(key)) return null
        }
        return scope.launch {
            try {
                val computed: MoonTableState = withContext(dispatcher) {
                    try {
                        val report = build { x, chartWidthInches ->
                            cachedTable(x, chartWidthInches, key.thresholdPct)
                        }
                        // Touch each build's model here, on the dispatcher, off the main thread.
                        report?.builds?.forEach { it.toModel() }
                        val (verdicts, failures) = computeVerdicts(key, report)
                        MoonTableState.Ready(report, verdicts, failures)
                    } catch (e: CancellationException) {
                        // Rethrown before the Throwable catch below, so a cancelled run is never
                        // recorded as Failed.
                        throw e // cancellation must propagate
                    } catch (e: Throwable) {
                        Logger.withTag("MoonTableCache").e(e) {
                            "The moon table build failed"
                        }
                        // Falls back to the class name, then a fixed text, so Failed always
                        // carries a message.
                        MoonTableState.Failed(e.message ?: e::class.simpleName ?: "unknown error")
                    }
                }
                // Storing the state and clearing inFlight under one lock leaves no moment where a
                // concurrent startBuild sees neither and launches a duplicate run.
                synchronized(lock) {
                    tables[key] = computed
                    inFlight.remove(key)
                }
            } finally {
                // Covers the cancellation path, where nothing is stored: the key leaves inFlight,
                // so a later startBuild can retry. A second remove after success does nothing.
                synchronized(lock) { inFlight.remove(key) }
            }
        }
    }

    /** The real table run for [key] — the production `build` for [startBuild]. */
    private fun computeTable(
        key: MoonTableKey,
        buildTable: (x: Double, chartWidthInches: Double) -> List<List<Double?>>,
    ): MoonSectionTables? = MoonReportBuilder.buildSectionReport(
        section = key.section,
        threshold = key.thresholdPct / 100.0,
        siteName = { site -> key.siteKeys[site] },
        siteAltitude = { site -> key.floors.getValue(site) },
        grid = buildTable,
    )

    /**
     * The per-site verdicts for [report]'s builds, keyed by site key. A site without
     * a verdict floor is skipped. A site whose verdict throws records its failure
     * message instead, without affecting the other sites.
     */
    private fun computeVerdicts(
        key: MoonTableKey,
        report: MoonSectionTables?,
    ): Pair<Map<String, MoonVerdictHours>, Map<String, String>> {
        // No verdicts without a start.
        val verdictStart = key.verdictStartSec ?: return emptyMap<String, MoonVerdictHours>() to emptyMap<String, String>()
        // Insertion order follows the report's build order.
        val verdicts = LinkedHashMap<String, MoonVerdictHours>()
        val failures = LinkedHashMap<String, String>()
        // A null report yields two empty maps.
        val tables = report?.builds ?: emptyList()
        tables.forEach { table ->
            // A site without a floor entry is skipped.
            val (verdictFloor, horizon) = key.verdictFloors[table.site] ?: return@forEach
            try {
                val schedule = verdictOf(
                    key.section, table, verdictFloor, horizon, verdictStart,
                )
                // A null schedule leaves the site in neither map, so it reads as having no
                // verdict.
                if (schedule != null) verdicts[table.siteKey] = schedule
            } catch (e: CancellationException) {
                throw e // never swallow a cancellation
            } catch (e: Throwable) {
                Logger.withTag("MoonTableCache").e(e) {
                    "The moon hours for ${key.section.name} at ${table.siteKey} failed"
                }
                failures[table.siteKey] = e.message ?: e::class.simpleName ?: "unknown error"
            }
        }
        return verdicts to failures
    }

    private fun cachedTable(
        x: Double,
        chartWidthInches: Double,
        thresholdPct: Int,
    ): List<List<Double?>> {
        // Grids are never evicted and are shared across keys with the same x, width and threshold.
        // computeIfAbsent runs the builder at most once per triple, even with concurrent callers.
        return memo.computeIfAbsent(Triple(x, chartWidthInches, thresholdPct)) {
            // thresholdPct is part of the memo key, so grids for 80 and 90 never mix; 90 is passed
            // as 0.9.
            MoonReportBuilder.moonGrid(x, chartWidthInches, thresholdPct / 100.0)
        }
    }
}
