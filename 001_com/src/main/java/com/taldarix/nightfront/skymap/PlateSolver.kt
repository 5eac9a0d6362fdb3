/*
 * Solves an ASTAP request, reporting progress, into a SolveResult.
 */
package com.taldarix.nightfront.skymap

fun interface PlateSolver {
    fun solve(request: AstapSolveRequest, progress: ProgressReporter): SolveResult

    companion object
}
