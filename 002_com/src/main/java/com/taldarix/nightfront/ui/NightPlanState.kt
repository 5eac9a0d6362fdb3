package com.taldarix.nightfront.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.taldarix.nightfront.app.LoadedSession
import com.taldarix.nightfront.app.planNights
import com.taldarix.nightfront.catalog.SimbadResolver
import com.taldarix.nightfront.model.Schedule
import com.taldarix.nightfront.scheduler.FeasibilityReport
import com.taldarix.nightfront.scheduler.GaSolveResult
import com.taldarix.nightfront.scheduler.select
import com.taldarix.nightfront.ui.screens.authorshipFor
import java.io.File
import java.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The nightly plan of one config: the optimizer's run over the config as it stands, the schedule
 * picked from its front, the outcome of the last export, and tonight's feasibility check.
 */
class NightPlanState(private val config: AnalysisState, private val scope: CoroutineScope) {
    var loaded by mutableStateOf<LoadedSession?>(null)
        private set
    var result by mutableStateOf<GaSolveResult?>(null)
        private set
    var schedule by mutableStateOf<Schedule?>(null)
        private set
    var error by mutableStateOf<String?>(null)
        private set
    var exportSummary by mutableStateOf<PlanSummary?>(null)
        private set
    var feasibility by mutableStateOf<FeasibilityReport?>(null)
        private set
    var feasibilityError by mutableStateOf<String?>(null)
        private set

    /** Plans the config (a copy of it, with its unsaved edits) with the config's optimizer settings. */
    fun run(): Job = scope.launch {
        config.optimizerRunning = true
        error = null
        try {
            val l = load()
            val r = RunOnDispatcher(l.session, config, l.session.lockedTargetIds)()
            // The feasibility check runs with every schedule.
            feasibility = withContext(Dispatchers.Default) { LoadModelJob(l.session)(this) }
            feasibilityError = null
            loaded = l
            result = r
            schedule = select(r.paretoFront, null)?.schedule
            exportSummary = null
        } catch (e: Exception) {
            error = e.message ?: e::class.simpleName
        } finally {
            config.optimizerRunning = false
        }
    }

    /** Checks which targets and filters can be imaged on each forecast night, without a schedule. */
    fun checkFeasibility(): Job = scope.launch {
        feasibilityError = null
        try {
            feasibility = LoadModelJob(load().session)(this)
        } catch (e: Exception) {
            feasibilityError = e.message ?: e::class.simpleName
        }
    }

    /** The session the planner solves, loaded from a copy of the config as it stands. */
    private suspend fun load(): LoadedSession = withContext(Dispatchers.IO) {
        val copy = File.createTempFile("nightfront-plan", ".json")
        try {
            config.saveTo(copy)?.let { error(it) }
            planNights(copy, SimbadResolver.catalogIdPattern)
        } finally {
            copy.delete()
        }
    }

    /** Writes one NINA sequence a night into [folder] and keeps the summary of what was written. */
    fun export(folder: File) {
        val l = loaded ?: return
        val s = schedule ?: return
        exportSummary = try {
            val authorship = authorshipFor(s, result?.paretoFront.orEmpty(), emptyList(), emptyMap(), Instant.now().toString())
            val files = TargetsExport.writeNightFiles(
                folder, s, l.session, l.session.targets, l.filterDefinitions, l.movingExport, l.transitExport,
                authorship, cameraControls = l.cameraControls,
            )
            ExportSummary.buildExport(files, s, l.session, l.filterDefinitions, l.movingExport, l.transitExport)
        } catch (e: Exception) {
            ExportSummary.exportFailure(e.message ?: e::class.simpleName.orEmpty())
        }
    }
}
