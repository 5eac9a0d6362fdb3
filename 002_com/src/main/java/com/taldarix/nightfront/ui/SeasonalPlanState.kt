/*
 * Keeps one config's seasonal-plan settings and last result as Compose state, and runs the
 * optimizer in the given scope. A run first builds a SeasonalHorizon from a temporary saved copy
 * of the config. It then runs the fitness through SuspendGuard.runExclusive, publishes the plan
 * and scores, and writes a SeasonalPlanFile snapshot through the shared StoreSession. openSaved
 * goes the other way: PlanFileLoader reads a snapshot, and show rebuilds a displayable plan from
 * it while restoring the settings. plannedSite and the store's saveFailed flag link these results
 * to the staleness and unsaved readouts.
 */
package com.taldarix.nightfront.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.taldarix.genetic.stats.GenerationStats
import com.taldarix.nightfront.app.ChartPointSnapshot
import com.taldarix.nightfront.app.DeepSkyObjectSnapshot
import com.taldarix.nightfront.app.FilterAllocationEntry
import com.taldarix.nightfront.app.SeasonalAllocationSnapshot
import com.taldarix.nightfront.app.SeasonalPlanFile
import com.taldarix.nightfront.app.SeasonalPlanStore
import com.taldarix.nightfront.app.SiteEntryConfig
import com.taldarix.nightfront.app.TargetSnapshot
import com.taldarix.nightfront.app.planNights
import com.taldarix.nightfront.catalog.SimbadResolver
import com.taldarix.nightfront.model.DeepSkyObject
import com.taldarix.nightfront.model.Target
import com.taldarix.nightfront.model.TwilightType
import com.taldarix.nightfront.model.seasonal.SeasonalAllocation
import com.taldarix.nightfront.model.seasonal.SeasonalHorizon
import com.taldarix.nightfront.model.seasonal.SeasonalPlan
import com.taldarix.nightfront.scheduler.SearchEffort
import java.io.File
import java.time.Instant
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The seasonal plan of one config (Schedule › Seasonal): its settings, and the optimizer's run that
 * divides the targets' time over the next months' nights.
 */
class SeasonalPlanState(private val config: AnalysisState, private val scope: CoroutineScope) {
    /**
     * These start at 3 months, 0.6 and 1. Only the setters below change them, apart from show(),
     * which overwrites them from a saved file.
     */
    private var months by mutableStateOf(3)
    private var utilization by mutableStateOf(0.6f)
    private var plannedWeight by mutableStateOf(1f)
    val horizonMonths: Int get() = months
    val utilizationFraction: Float get() = utilization
    val plannedTargetWeight: Float get() = plannedWeight
    /**
     * show() restores this by enum name and keeps the current level when the saved name matches
     * none.
     */
    var effort by mutableStateOf(SearchEffort.FAST)
        private set
    /**
     * This is set at the start of runSeasonalPlan and cleared in its finally block, so it also
     * drops back after a failed run.
     */
    var isRunning by mutableStateOf(false)
        private set
    var seasonalPlan by mutableStateOf<SeasonalPlan?>(null)
        private set
    var seasonalBestScore by mutableStateOf<Double?>(null)
        private set
    var seasonalScores by mutableStateOf<List<GenerationStats>>(emptyList())
        private set
    var seasonalError by mutableStateOf<String?>(null)
        private set
    /**
     * This holds whole epoch seconds from the last run, or the savedAtEpochSec of an opened file.
     */
    var lastComputedEpochSeconds by mutableStateOf<Long?>(null)
        private set
    /** The site the plan was run for; another viewed site makes it stale. */
    private var plannedSite by mutableStateOf<SiteEntryConfig?>(null)
    /** The seasonal plans beside the config's file, as this tab reads and writes them. */
    private val store = SeasonalPlanStore.StoreSession()

    fun setHorizonMonths(m: Int) { months = m }
    fun setUtilizationFraction(f: Float) { utilization = f }
    fun setPlannedTargetWeight(w: Float) { plannedWeight = w }
    /**
     * Completion priority and twilight are not held here; they are read from and written to the
     * config, unlike the settings above.
     */
    fun setCompletionPriority(w: Float) = config.updateCompletionPriority(w)
    fun selectEffortLevel(e: SearchEffort) { effort = e }
    fun selectTwilightType(type: TwilightType) = config.updateTwilightType(type)

    val twilightType: TwilightType get() = config.twilight
    val completionPriority: Float get() = config.completionPriority
    val siteConfig: SiteEntryConfig? get() = config.siteConfig
    val targetFile: File? get() = config.file
    val targetsResolved: Boolean get() = config.targetsResolved()
    /** A run needs the site's climate (Site page) and a target to plan. */
    val canRunSeasonal: Boolean get() = config.siteClimate != null && config.targets.any { it.enabled }
    /** The plan is kept beside the config, in its site's plan file; it is unsaved only when that write failed. */
    val hasUnsavedPlans: Boolean get() = seasonalPlan != null && store.saveFailed
    /**
     * This returns the planned site's label only while a plan is shown and the viewed site's id
     * differs. For example, a plan run for site A and then viewed from site B yields A's label. If
     * plannedSite is null, it yields null.
     */
    val stalePlanReason: String?
        get() = plannedSite?.takeIf { seasonalPlan != null && it.id != siteConfig?.id }?.let { SiteMessages.siteLabel(it) }

    /**
     * The steps run in a fixed order. plannedSite is assigned before buildSeasonalPlanFile because
     * the file records its id. If any step throws, seasonalError takes the message, or else the
     * class name. Any values assigned before the failure stay in place.
     */
    fun runSeasonalPlan(): Job = scope.launch {
        isRunning = true
        seasonalError = null
        try {
            val horizon = horizon()
            val r = SuspendGuard.runExclusive { RunFitnessOnDispatcher(horizon, effort, config)() }
            seasonalPlan = r.plan
            seasonalBestScore = r.bestScore
            seasonalScores = r.statistics
            plannedSite = siteConfig
            lastComputedEpochSeconds = System.currentTimeMillis() / 1000
            val saved = buildSeasonalPlanFile(r.plan)
            // Only a site other than the config's home site passes its id; the home site passes
            // null. The write runs on the IO dispatcher.
            withContext(Dispatchers.IO) { store.save(config.file, saved, plannedSite?.id?.takeIf { it != config.session.homeSiteId }) }
        } catch (e: Exception) {
            seasonalError = e.message ?: e::class.simpleName
        } finally {
            isRunning = false
        }
    }

    /** Drops the plan shown (the user confirmed), and runs again when [run]. */
    fun discardPlansAndRun(run: Boolean) {
        // Only the plan is cleared. Best score, scores and plannedSite stay until a later run or
        // open replaces them, but with no plan, hasUnsavedPlans is false and stalePlanReason is
        // null.
        seasonalPlan = null
        if (run) runSeasonalPlan()
    }

    /** Shows the plan saved beside the config [f] for the viewed site, as the tab opens it. */
    fun openSaved(f: File): Job = scope.launch {
        val c = config.session
        // Only the second element of the loader's result is used. A null leaves whatever plan is
        // already shown.
        val (_, saved) = PlanFileLoader(false, f, true, c.sites.orEmpty(), siteConfig?.id, c.homeSiteId, config, store).runSuspend(this)
        if (saved != null) show(saved)
    }

    /** The plan file of the run's [plan], with this tab's settings and scores. */
    private fun buildSeasonalPlanFile(plan: SeasonalPlan): SeasonalPlanFile {
        // In the snapshot, allocations refer to targets by their index in h.targets and to filters
        // by their index in that target's filter list. For example, the second target's third
        // filter is stored as target 1, filter 2.
        val h = plan.horizon
        return SeasonalPlanFile(
            Instant.now().epochSecond, h.startDate.toString(), h.nights, months, h.expectedUtilizationFraction, effort.name,
            plannedWeight.toDouble(), config.completionPriority.toDouble(), h.minAltitudeDeg, h.minMoonSeparationDeg,
            h.horizonProfile, h.twilightType, h.location, h.climateProfile,
            h.targets.map { t ->
                val o = t.dso
                // A horizon target is matched to a config target only by a non-null equal
                // targetId. Without a match, motion, tail offset and window are stored as null.
                val c = config.targets.firstOrNull { it.targetId != null && it.targetId == t.targetId }
                TargetSnapshot(
                    DeepSkyObjectSnapshot(o.catalog, o.id, o.name, o.raDeg, o.decDeg, o.type, o.magnitude, o.sizeArcmin, o.simbadMainId, o.vMag, o.bMag),
                    t.filters, t.displayName, t.minimumImagingTimeMinutes, t.rotationAngleDeg, h.targetStatus(t), t.targetId,
                    c?.motion, c?.tailOffset, c?.windowStartUtc, c?.windowEndUtc,
                )
            },
            plan.allocations.map { a ->
                SeasonalAllocationSnapshot(
                    a.night.toString(), h.targets.indexOf(a.target), a.allocatedSec, a.qualityScore,
                    a.perFilterAllocatedSec.map { (f, sec) -> FilterAllocationEntry(a.target.filters.indexOf(f), sec) },
                )
            },
            seasonalBestScore, seasonalScores.map { ChartPointSnapshot(it.generation.toDouble(), it.best, it.worst, it.mean, it.stdDev) },
            plannedSite?.id,
        )
    }

    /** Shows the saved plan [p] over its own horizon (the display reads no motions or windows), with its scores and settings. */
    private fun show(p: SeasonalPlanFile) {
        val targets = p.targets.map { s ->
            val o = s.dso
            Target(
                DeepSkyObject(o.catalog, o.id, o.name, o.raDeg, o.decDeg, o.type, o.magnitude, o.sizeArcmin, o.simbadMainId, o.vMag, o.bMag),
                s.filters, s.displayName, s.minimumImagingTimeMinutes, s.rotationAngleDeg, targetId = s.targetId,
            )
        }
        val horizon = SeasonalHorizon(
            LocalDate.parse(p.startDate), p.nights, p.location, p.twilightType, p.minAltitudeDeg, p.minMoonSeparationDeg, targets,
            p.climateProfile, p.expectedUtilizationFraction, targets.zip(p.targets) { t, s -> t to s.category }.toMap(), p.horizon,
            emptyList(), emptyList(),
        )
        seasonalPlan = SeasonalPlan(horizon, p.allocations.map { a ->
            val t = targets[a.targetIndex]
            // This inverts the snapshot's indices: targetIndex selects from the rebuilt targets,
            // and filterIndex selects from that target's filters.
            SeasonalAllocation(LocalDate.parse(a.night), t, a.allocatedSec, a.qualityScore, a.perFilter.associate { t.filters[it.filterIndex] to it.allocatedSec })
        })
        seasonalBestScore = p.bestScore
        // The snapshot keeps no median.
        seasonalScores = p.stats.map { GenerationStats(it.generation.toInt(), it.best, it.worst, it.mean, it.stdDev, Double.NaN) }
        lastComputedEpochSeconds = p.savedAtEpochSec
        // The site is looked up by id among the config's sites. An id that matches none leaves
        // plannedSite null, so the plan never shows as stale.
        plannedSite = config.session.sites?.firstOrNull { it.id == p.siteId }
        months = p.horizonMonths
        utilization = p.expectedUtilizationFraction.toFloat()
        // An older file without a planned weight keeps the weight currently set.
        p.plannedWeight?.let { plannedWeight = it.toFloat() }
        effort = SearchEffort.entries.firstOrNull { it.name == p.effort } ?: effort
    }

    /** The season's inputs: the config's targets (a copy of it, with its unsaved edits) from today on. */
    private suspend fun horizon(): SeasonalHorizon = withContext(Dispatchers.IO) {
        // This check runs before any file work. Its message reaches seasonalError through
        // runSeasonalPlan's catch.
        val climate = config.siteClimate ?: error("Fetch the site's climate on the Site page first.")
        // saveTo returns an error text or null, and any text becomes an exception. The finally
        // block deletes the temporary copy whether saving or planning fails.
        val copy = File.createTempFile("nightfront-season", ".json")
        val l = try {
            config.saveTo(copy)?.let { error(it) }
            planNights(copy, SimbadResolver.catalogIdPattern)
        } finally {
            copy.delete()
        }
        val s = l.session
        val start = java.time.LocalDate.now()
        // The night count is the number of days from today to today plus the horizon months.
        // plusMonths clamps to the month's end, so January 31 with one month gives 28 or 29
        // nights. The category map is passed empty here.
        SeasonalHorizon(
            start, start.plusMonths(horizonMonths.toLong()).toEpochDay().minus(start.toEpochDay()).toInt(),
            s.location, twilightType, config.minAltitudeDeg, s.criteria.minMoonSeparationDeg, s.targets, climate,
            utilizationFraction.toDouble(), emptyMap(), config.horizon, s.motions, s.windows,
        )
    }
}
