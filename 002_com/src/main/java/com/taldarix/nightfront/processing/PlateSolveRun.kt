package com.taldarix.nightfront.processing

import java.nio.file.Path

/**
 * One plate-solve request: the solver script, the per-filter targets, and where the result
 * should land.
 */
data class PlateSolveRun(
    val imageSolverScript: Path,
    val targets: List<PlateSolveTarget>,
    val resultPath: Path,
    /** VizieR servers handed to the image solver. */
    val vizierServers: List<String> = PlateSolveHelper.catalogServers,
    /** Target indices per grid, indexing [targets]. Default: every target its own grid. */
    val grids: List<List<Int>> = targets.indices.map { listOf(it) },
    /** Optional located points; null by default. */
    val locate: PlateSolveLocate? = null,
)
