package com.taldarix.nightfront.skymap

/** An online solve made ready to go: [send] runs it and waits for astrometry.net's answer. */
fun interface OnlineSolverCall {
    fun send(cancel: CancelToken): AstrometryNetResult
}
