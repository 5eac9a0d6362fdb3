/*
 * The four outcomes of a capability probe; only Ok carries a report, and Refused also keeps the
 * HTTP status.
 */
package com.taldarix.nightfront.remote

sealed interface ProbeResult {
    data class Ok(val report: CapabilityReport) : ProbeResult
    data class Refused(val status: Int, val refusal: ServerRefusal) : ProbeResult
    data class Malformed(val reason: String) : ProbeResult
    data class Unreachable(val reason: String) : ProbeResult
}
