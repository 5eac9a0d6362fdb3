package com.taldarix.nightfront.ui.sky

import com.taldarix.nightfront.processing.DefaultProcessorFactory
import com.taldarix.nightfront.skymap.PixInsightResult as PixInsightSolveResult
import com.taldarix.nightfront.skymap.PixInsightSolver
import com.taldarix.nightfront.skymap.PlateSolver2
import com.taldarix.nightfront.ui.ProcessingGate
import com.taldarix.nightfront.ui.ProcessingSettingsStore

import java.nio.file.Path

import kotlinx.coroutines.runBlocking

/**
 * Holds the shared [PlateSolver2] and builds new ones.
 */
internal object SolverHolder {

    /** The shared solver; `null` until one is set. */
    @Volatile
    var solver: PlateSolver2? = null

    /**
     * Read through a lambda on every solve, so a directory or tuning name changed in settings
     * after the solver was built is still used.
     */
    private fun defaultDirectory(): Path? = ProcessingSettingsStore.getPixInsightExePath()

    private fun defaultName(): String = ProcessingGate.displayName

    /** Builds a new, uncached solver for [workflow]; its runs go through [tryLocked]. */
    fun createSolver(workflow: String): PlateSolver2 = PixInsightSolver(
        pixInsightPathProvider = { defaultDirectory() },
        solveRunner = ::tryLocked,
        fallbackMessageProvider = { defaultName() },
        settings = DefaultProcessorFactory,
        label = workflow,
    )

    /**
     * Runs [block] on the calling thread, blocking until [workflow]'s processing slot
     * has been taken and the block has finished.
     */
    internal fun tryLocked(workflow: String, block: () -> PixInsightSolveResult): PixInsightSolveResult? =
        runBlocking {
            // runBlocking bridges the solver's plain callback to the suspending gate, holding the
            // calling thread through the wait and the block's run.
            ProcessingGate.runExclusive(workflow) { block() }
        }
}
