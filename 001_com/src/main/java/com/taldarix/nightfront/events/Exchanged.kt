package com.taldarix.nightfront.events

/** A send result, together with whether it took a retry to get it. */
data class Exchanged(
    val wire: SendResult,
    val retried: Boolean
)
