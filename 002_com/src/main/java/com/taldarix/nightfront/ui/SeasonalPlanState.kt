package com.taldarix.nightfront.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.taldarix.genetic.stats.GenerationStats
import com.taldarix.nightfront.app.SiteEntryConfig
import com.taldarix.nightfront.app.planNights
import com.taldarix.nightfront.catalog.SimbadResolver
import com.taldarix.nightfront.model.TwilightType
import com.taldarix.nightfront.model.seasonal.SeasonalHorizon
import com.taldarix.nightfront.model.seasonal.SeasonalPlan
import com.taldarix.nightfront.scheduler.SearchEffort
import java.io.File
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
    private var months by mutableStateOf(3)
    private var utilization by mutableStateOf(0.6f)
    private var plannedWeight by mutableStateOf(1f)
    val horizonMonths: Int get() = months
    val utilizationFraction: Float get() = utilization
    val plannedTargetWeight: Float get() = plannedWeight
    var effort by mutableStateOf(SearchEffort.FAST)
        private set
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
    var lastComputedEpochSeconds by mutableStateOf<Long?>(null)
        private set
    /** The site the plan was run for; another viewed site makes it stale. */
    private var plannedSite by mutableStateOf<SiteEntryConfig?>(null)

    fun setHorizonMonths(m: Int) { months = m }
    fun setUtilizationFraction(f: Float) { utilization = f }
    fun setPlannedTargetWeight(w: Float) { plannedWeight = w }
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
    /** The plan is kept in this tab only; a new run replaces it. */
    val hasUnsavedPlans: Boolean get() = seasonalPlan != null
    val stalePlanReason: String?
        get() = plannedSite?.takeIf { seasonalPlan != null && it.id != siteConfig?.id }?.let { SiteMessages.siteLabel(it) }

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
        } catch (e: Exception) {
            seasonalError = e.message ?: e::class.simpleName
        } finally {
            isRunning = false
        }
    }

    /** Drops the plan shown (the user confirmed), and runs again when [run]. */
    fun discardPlansAndRun(run: Boolean) {
        seasonalPlan = null
        if (run) runSeasonalPlan()
    }

    /** The season's inputs: the config's targets (a copy of it, with its unsaved edits) from today on. */
    private suspend fun horizon(): SeasonalHorizon = withContext(Dispatchers.IO) {
        val climate = config.siteClimate ?: error("Fetch the site's climate on the Site page first.")
        val copy = File.createTempFile("nightfront-season", ".json")
        val l = try {
            config.saveTo(copy)?.let { error(it) }
            planNights(copy, SimbadResolver.catalogIdPattern)
        } finally {
            copy.delete()
        }
        val s = l.session
        val start = java.time.LocalDate.now()
        SeasonalHorizon(
            start, start.plusMonths(horizonMonths.toLong()).toEpochDay().minus(start.toEpochDay()).toInt(),
            s.location, twilightType, config.minAltitudeDeg, s.criteria.minMoonSeparationDeg, s.targets, climate,
            utilizationFraction.toDouble(), emptyMap(), config.horizon, s.motions, s.windows,
        )
    }
}
