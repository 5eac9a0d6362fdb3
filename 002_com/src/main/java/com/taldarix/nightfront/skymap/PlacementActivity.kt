package com.taldarix.nightfront.skymap

/** Which placement backend is active and whether it is running. */
data class PlacementActivity(val kind: SolverBackend, val running: Boolean) {
    val isRunning: Boolean get() = running
}
