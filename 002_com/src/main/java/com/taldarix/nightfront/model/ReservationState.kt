package com.taldarix.nightfront.model

/**
 * Read-only reservation state for one captured target, used for rendering.
 *
 * @param target The reservation this derives from.
 * @param reservedSlot The reserved plan index, or null for a not-reserved entry.
 * @param label Render-ready text for a reserved entry, or null when unreserved.
 * @param infeasibilityReason The reason the reservation could not be honoured, or null when it held.
 */
class ReservationState(
    val target: Reservation,
    val reservedSlot: Int?,
    val label: String?,
    val infeasibilityReason: String?,
) {
    /** True when a reserved plan index is present. */
    val isReserved: Boolean get() = reservedSlot != null

    /** True when a reserved plan index is present and no infeasibility reason was recorded. */
    val isInfeasible: Boolean get() = reservedSlot != null && infeasibilityReason == null

    /** The reservation note: reserved-for, the infeasibility notice, or null when not reserved. */
    fun describe(): String? = when {
        // An unreserved entry gets no note, even when an infeasibility reason is set.
        reservedSlot == null -> null
        // A null reason means the reservation held. A present reason is appended after the host
        // and time range.
        infeasibilityReason == null ->
            "reserved for ${target.hostLabel} ${ReservationWalls.formatRange(target.startEpochSec, target.endEpochSec)}"
        else ->
            "reservation infeasible: ${target.hostLabel} ${ReservationWalls.formatRange(target.startEpochSec, target.endEpochSec)} — $infeasibilityReason"
    }
}
