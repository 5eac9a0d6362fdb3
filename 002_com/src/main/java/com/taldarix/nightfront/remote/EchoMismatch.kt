package com.taldarix.nightfront.remote

import kotlinx.serialization.json.JsonElement

/**
 * One field where the target would change what was sent.
 *
 * @property field the field name.
 * @property sent the value sent, or null when absent.
 * @property echoed the value the server would apply, or null when absent.
 */
public data class EchoMismatch(
    public val field: String,
    public val sent: JsonElement?,
    public val echoed: JsonElement?,
) {
    /** A one-line account, naming what the target would apply instead. */
    public fun describe(): String {
        // A null value is shown as "(absent)", so a missing field reads differently from any sent
        // value.
        val from = sent ?: "(absent)"
        val to = echoed ?: "(absent)"

        // Produces lines such as "gain: sent 2, the server would apply 4".
        return "$field: sent $from, the server would apply $to"
    }
}
