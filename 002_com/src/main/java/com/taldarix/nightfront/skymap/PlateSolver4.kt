package com.taldarix.nightfront.skymap

/**
 * Runs ASTAP for a request, honouring the cancel token.
 */
fun interface PlateSolver4 {
    fun solve(request: AstapSolveRequest, cancel: CancelToken): SolveOutcome

    /**
     * The empty companion lets extensions be declared on PlateSolver4.Companion.
     */
    companion object
}
