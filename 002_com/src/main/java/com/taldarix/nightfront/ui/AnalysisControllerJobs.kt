package com.taldarix.nightfront.ui

import com.taldarix.nightfront.processing.ProcessingModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// AnalysisController's reading of the Projects tree's sub records: nothing calls it yet
// (PathSettings, projectsScan, filterMappings and analyzeRigs stand in no file).
    fun AnalysisController.analyzeProjects(): Job? {
        if (phase is SessionState2.RunningState) return null
        if (PathSettings.projectsRoot() == null) {
            phase = SessionState2.NothingToReadState(
                "Set the Projects root in App settings \u203a Paths: the sub records live in its rig folders."
            )
            return null
        }
        val scan = host.projectsScan()
        val chosenRigs = scan.rigs.filter { it.selected }
        val rigFolders = chosenRigs.map { it.folder }
        val labels = chosenRigs.associate { it.folder to it.label }
        // With no rig selected, an unfinished or never-run scan means there is nothing to read
        // yet. A finished scan with no rigs goes ahead.
        if (rigFolders.isEmpty() && (scan.lastScan == null || scan.scanning)) {
            phase = SessionState2.NothingToReadState(
                "The Projects tree is not scanned yet: press Analyze again once Processing's scan ends."
            )
            return null
        }
        val filterMap = ProcessingModel.FilterMap(
            host.filterMappings().map { ProcessingModel.FilterMap.Entry(it.pattern, it.filter) }
        )
        var fileCount = 0
        for (rig in rigFolders) {
            fileCount += scan.fileCounts[rig.id] ?: 0
        }
        val workFolder = PathSettings.workFolder()
        phase = SessionState2.RunningState
        // Each run takes a new number. Only the newest run may publish its phase, and resetAll
        // bumps the number to drop all in-flight runs.
        generation++
        val run = generation
        return scope.launch {
            val result = withContext(Dispatchers.IO) {
                analyzeRigs(rigFolders, filterMap, fileCount, workFolder, labels)
            }
            // A newer run or a reset makes this result stale.
            if (generation == run) {
                phase = result
            }
        }
    }

