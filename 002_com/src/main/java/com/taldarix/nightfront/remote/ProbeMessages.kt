/*
 * Turns a ProbeResult into one message for the user, with host and port written in so the text
 * stands alone. The when expression covers all four sealed cases with no else branch, so a new
 * ProbeResult case will not compile here until it gets its own text.
 */
package com.taldarix.nightfront.remote

// User-facing text for each probe result; each case points at the check that fixes it.
object ProbeMessages {
    fun describe(result: ProbeResult, host: String, port: Int): String = when (result) {
        is ProbeResult.Ok ->
            "Connected — NightFront ${result.report.appVersion} on " +
                "${result.report.os.name} ${result.report.os.version}."
        is ProbeResult.Refused -> if (result.refusal.code == "unauthorized") {
            "$host:$port rejected this token — copy it again from that machine's " +
                "App settings › Server (the Processing server panel on older versions)."
        } else {
            "$host:$port refused the request: ${result.refusal.reason}"
        }
        is ProbeResult.Malformed ->
            "Something answered at $host:$port, but not as a NightFront processing " +
                "server would (${result.reason}). Check the address and port."
        is ProbeResult.Unreachable ->
            "Nothing answered at $host:$port (${result.reason}).\n" +
                "• That machine may not be serving — Serve must be turned on in its " +
                "App settings › Server (the Processing server panel on older versions).\n" +
                "• The address or port here may be wrong.\n" +
                "• Its OS firewall may be blocking this connection — the first Serve on " +
                "a machine trips it."
    }
}
