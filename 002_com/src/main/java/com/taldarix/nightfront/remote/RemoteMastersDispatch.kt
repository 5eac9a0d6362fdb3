package com.taldarix.nightfront.remote

import com.taldarix.nightfront.processing.RunOutcome

/**
 * The client's own account of a remote master run, before any local recording: the outcome, the accepted receipt, and
 * the peer-busy / outcome-unknown flags for the run log.
 */
data class RemoteMastersDispatch(
    val outcome: RunOutcome,
    val receipt: RemoteJobReceipt?,
    /** The peer was busy with other work. */
    val peerBusy: Boolean = false,
    /**
     * The submission may have reached the peer but no answer came back, so whether the peer accepted the job is
     * unknown.
     */
    val outcomeUnknown: Boolean = false,
)
