package com.taldarix.nightfront.app

/** Reads the fields of a saved reservation. */
object ReservationConfigParser {
    /** The epoch second of an ISO-8601 instant such as a reservation's window ends; null when absent or unreadable. */
    fun parseEpochSecond(text: String?): Long? = text?.let { Planner.parseEpochSecond(it) }
}
