/*
 * Turns a timeout in seconds into milliseconds by delegating to the remote submitter config.
 */
package com.taldarix.nightfront.mosaic

import com.taldarix.nightfront.remote.RemoteSubmitter

internal class TimeoutMillisFunction(
    private val receiver: RemoteSubmitter.Config,
) : (Int) -> Long {
    override fun invoke(timeoutSeconds: Int): Long = receiver.submitTimeoutMillis(timeoutSeconds)
}
