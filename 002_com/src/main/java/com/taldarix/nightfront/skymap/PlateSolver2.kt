package com.taldarix.nightfront.skymap

/**
 * Solves an image through the user's own PixInsight.
 */
interface PlateSolver2 {
    /**
     * Runs one request and returns its outcome; [cancel] lets the caller stop the lookup.
     */
    fun solve(request: PixInsightSolveRequest, cancel: CancelToken): PixInsightResult

    /** Frees whatever the solver holds; does nothing by default. */
    fun release() {}
}
