package com.taldarix.nightfront.remote

/**
 * One remote run as dispatched: [result] carries the run's outcome, [receipt]
 * may be null, [peerBusy] and [outcomeUnknown] flag how the dispatch went.
 */
data class RemoteDispatch(
    val result: CalibrateResult,
    val receipt: RemoteJobReceipt?,
    val peerBusy: Boolean = false,
    val outcomeUnknown: Boolean = false,
) {
    companion object {
        /**
         * Bitwise union of the receipt and result flags. A bit set in either is set here.
         */
        val flags: Int = RemoteJobReceipt.FLAGS or CalibrateResult.flags
    }
}
