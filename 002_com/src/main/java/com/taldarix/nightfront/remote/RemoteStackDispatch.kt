package com.taldarix.nightfront.remote

/**
 * What the remote-dispatch client reports once a job has finished (or failed): the terminal
 * [RunState] plus the runner's [JobReceipt], when there is one. [peerBusy] marks that the peer
 * was busy with another run.
 */
data class RemoteStackDispatch(
    val outcome: RunState,
    val receipt: RemoteJobReceipt?,
    val peerBusy: Boolean = false,
    // The outcome is uncertain: the job may have started running and this side lost the thread.
    // Callers must never describe it as "did not start".
    val outcomeUnknown: Boolean = false,
)
