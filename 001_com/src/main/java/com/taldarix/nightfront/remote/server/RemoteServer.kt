package com.taldarix.nightfront.remote.server

import com.taldarix.nightfront.processing.ProcessingStep
import com.taldarix.nightfront.remote.addresses.CheckRequest
import com.taldarix.nightfront.remote.addresses.JobManager
import java.net.InetSocketAddress

/** An open listener of the processing server; closing it stops the listener. */
typealias RemoteConnection = CheckRequest

/**
 * The processing server that the main window starts: a [JobManager] over the settings that
 * [settings] reads at each use, running its jobs under [step].
 */
class RemoteServer(private val settings: () -> ServerSettings, step: ProcessingStep) {
    val manager = JobManager({
        settings().let {
            com.taldarix.nightfront.remote.addresses.ServerSettings(
                it.pixInsightExe, it.sirilExe, it.projectsRoot, it.workingRoot, it.recordRoots,
            )
        }
    }, step)

    /** Listens on [address] for requests that carry [apiToken]. */
    fun start(address: InetSocketAddress, apiToken: String): RemoteConnection = manager.listen(address, apiToken)
}
