/*
 * Turns each way a connection check can end into one plain sentence for the user, naming the peer
 * by host and port; the Unreachable case adds likely causes as bullet lines split by newlines.
 */
package com.taldarix.nightfront.remote

/**
 * Plain-language wording for a connection check's [ProbeResult].
 */
object ProbeMessages {
    /**
     * Because this `when` is an expression over a sealed interface, a new ProbeResult subtype will
     * not compile until it gets a branch here. Ok ignores host and port and reports the peer's app
     * version and OS. Refused checks only the code "unauthorized" for token advice; any other code
     * shows the server's own message, e.g. "h:8080 refused the request: <message>".
     */
    fun describeProbe(result: ProbeResult, host: String, port: Int): String =
        when (result) {
            is ProbeResult.Ok ->
                "Connected — NightFront ${result.report.serverAppVersion} on " +
                    "${result.report.os.family} ${result.report.os.version}."

            is ProbeResult.Refused -> when (result.refusal.code) {
                "unauthorized" ->
                    "$host:$port rejected this token — copy it again from that machine's " +
                        "App settings › Server (the Processing server panel on older versions)."
                else ->
                    "$host:$port refused the request: ${result.refusal.message}"
            }

            is ProbeResult.Malformed ->
                "Something answered at $host:$port, but not as a NightFront processing " +
                    "server would (${result.reason}). Check the address and port."

            is ProbeResult.Unreachable ->
                "Nothing answered at $host:$port (${result.reason}).\n" +
                    "• That machine may not be serving — Serve must be turned on in its " +
                    "App settings › Server (the Processing server panel on older versions).\n" +
                    "• The address or port here may be wrong.\n" +
                    "• Its OS firewall may be blocking this connection — the first Serve " +
                    "on a machine trips it."
        }
}
