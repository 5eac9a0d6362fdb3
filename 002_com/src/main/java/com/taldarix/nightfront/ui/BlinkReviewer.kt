package com.taldarix.nightfront.ui

import com.taldarix.nightfront.processing.CalibrationTool
import com.taldarix.nightfront.processing.FolderScans
import com.taldarix.nightfront.processing.InputModels.ProcessingInput
import com.taldarix.nightfront.processing.MasterGroup
import com.taldarix.nightfront.processing.ProcessingRunDirs
import com.taldarix.nightfront.processing.RigRunSpecs
import com.taldarix.nightfront.processing.RunOutcome
import com.taldarix.nightfront.processing.ScanResult.ItemResult
import com.taldarix.nightfront.remote.LocalJobExecutor
import com.taldarix.nightfront.remote.MastersRequest
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.aa
import kotlinx.coroutines.withContext
import java.nio.file.Path
import java.util.LinkedHashSet

internal class BlinkReviewer {
    suspend fun collectReviewItems(plan: Plan, input: ProcessingInput): Set<String> {
        // Any other plan or input kind has nothing to review, so the result is an empty set.
        if (plan !is Plan.FolderScan || input !is ProcessingInput.InputSpec) return emptySet()
        return withContext(aa.d()) {
            val scans = FolderScans.scan(plan.folders, input.lightsFolder, plan.filter).filterIsInstance<ItemResult>()
            // LinkedHashSet keeps entries in scan order and drops duplicate entries.
            val items = LinkedHashSet<String>()
            for (scan in scans) {
                items += toEntry(scan)
            }
            items
        }
    }

    suspend fun runMastersFor(
        rig: RigView,
        groups: List<MasterGroup>,
        executor: LocalJobExecutor,
        engine: CalibrationTool,
        session: RunSession,
    ): RunOutcome {
        var runDir: Path? = null
        try {
            return withContext(aa.d()) {
                val specs = RigRunSpecs.create(rig.folder, rig.index)
                val runDirLocal = ProcessingRunDirs.resolveRunDir(specs, AppSettings.workingFolderPath())
                ProcessingRunDirs.writeRunOwner(runDirLocal, null, null)
                // Set only after writeRunOwner returns, so the finally block cleans up only a run
                // dir that was fully set up; a throw from resolveRunDir or writeRunOwner skips
                // cleanup.
                runDir = runDirLocal
                val plan = buildMastersRun(
                    rig = rig,
                    groups = groups,
                    runDir = runDirLocal,
                )
                val result = executor.executeMasters(
                    request = MastersRequest(
                        engine = engine,
                        groups = plan.groups,
                        flatIntegration = plan.flatIntegration,
                        runDir = runDirLocal,
                    ),
                    session = session,
                    isEnabled = { isEnabled() },
                )
                result.outcome
            }
        } finally {
            // Copied into a val because runDir is a var captured by the lambda, which blocks the
            // smart cast to non-null.
            val toClean = runDir
            if (toClean != null) {
                // Cleanup must run even when the calling coroutine was cancelled.
                withContext(NonCancellable) { cleanup(toClean) }
            }
        }
    }
}
