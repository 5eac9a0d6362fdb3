package com.taldarix.nightfront.remote

/** Every way the connection check can end. */
sealed interface ProbeResult {
    /** The peer is up and reported its capabilities. */
    data class Ok(val report: CapabilityReport) : ProbeResult

    /** The peer answered but refused the request. */
    data class Refused(val status: Int, val refusal: ServerRefusal) : ProbeResult

    /** The peer answered with something that isn't a NightFront processing server. */
    data class Malformed(val reason: String) : ProbeResult

    /** Nothing (or nothing intelligible) answered at the address. */
    data class Unreachable(val reason: String) : ProbeResult
}
