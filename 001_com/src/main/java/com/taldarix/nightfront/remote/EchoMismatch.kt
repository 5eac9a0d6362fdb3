package com.taldarix.nightfront.remote

import kotlinx.b.e.k

/**
 * A field whose sent value differs from the value the server would apply.
 */
data class EchoMismatch(
    val field: String,
    val sent: k?,
    val echoed: k?,
) {
    /**
     * A null on either side prints as "(absent)".
     */
    fun describe(): String = "$field: sent ${sent ?: "(absent)"}, " +
        "the server would apply ${echoed ?: "(absent)"}"
}
