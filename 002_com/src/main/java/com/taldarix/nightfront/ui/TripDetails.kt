package com.taldarix.nightfront.ui

import com.taldarix.nightfront.transit.TransitSchedule

/**
 * One row of the night's transit list: the [candidate] it shows, its texts as
 * [WindowFormatter] words them, and whether it can be reserved ([canReserve]), its resolved
 * transit is free ([preferredFree]) or already reserved ([alreadyReserved]).
 */
data class TripDetails(
    val key: String,
    val candidate: TransitSchedule,
    val planetName: String,
    val hostName: String?,
    val observable: String,
    val ingress: TimePair,
    val mid: TimePair,
    val egress: TimePair,
    val window: String,
    val maxAlt: String,
    val depthDisplay: String,
    val hostVMag: String,
    val priority: String,
    val status: String,
    val banner: String?,
    val canReserve: Boolean,
    val preferredFree: Boolean,
    val alreadyReserved: Boolean,
)
