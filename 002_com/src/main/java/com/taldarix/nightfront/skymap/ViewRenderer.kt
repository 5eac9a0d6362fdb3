package com.taldarix.nightfront.skymap

/** Runs astrometry requests, either directly or as a call prepared ahead of time. */
internal fun interface ViewRenderer {
    fun render(request: AstrometryNetRequest, cancel: CancelToken): AstrometryNetResult

    /** Prepares [request] as a call that is later run with a cancel token. */
    fun createRenderer(request: AstrometryNetRequest): OnlineSolverCall =
        OnlineSolverCall { cancel -> render(request, cancel) }

    companion object {
        /** A renderer that builds a fresh client for the current value of [name] on each use. */
        fun of(name: () -> String): ViewRenderer =
            object : ViewRenderer {
                // name() is read on every render, so a changed value applies from the next
                // request.
                override fun render(request: AstrometryNetRequest, cancel: CancelToken): AstrometryNetResult =
                    AstrometryClient(name()).solve(request, cancel)

                // name() is read and the request prepared when the call is created, not when it
                // runs later.
                override fun createRenderer(request: AstrometryNetRequest): OnlineSolverCall {
                    val client = AstrometryClient(name())
                    val prepared = client.prepare(request)
                    return OnlineSolverCall { cancel -> client.solvePrepared(prepared, cancel) }
                }
            }
    }
}
