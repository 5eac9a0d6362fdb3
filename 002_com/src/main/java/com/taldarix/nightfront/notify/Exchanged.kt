package com.taldarix.nightfront.notify

/**
 * A wire outcome plus whether it came from the retried exchange, so the caller's message can
 * say that a retry happened.
 */
internal data class Exchanged(val wire: Wire, val retried: Boolean)
