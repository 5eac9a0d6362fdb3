package com.taldarix.nightfront.ui.screens

import com.taldarix.nightfront.ui.RemoteJobCoordinator

private class RefreshCoroutine() {
    /**
     * Suspends until collectReports returns; any exception it throws reaches the caller.
     */
    suspend fun runSuspend() { RemoteJobCoordinator.collectReports() }
}
