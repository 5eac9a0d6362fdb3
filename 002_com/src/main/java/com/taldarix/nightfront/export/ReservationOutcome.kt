package com.taldarix.nightfront.export

import com.taldarix.nightfront.model.LockRun
import com.taldarix.nightfront.model.Reservation

/**
 * Whether one reservation is exported as a visit or turned away — and if turned away, why.
 */
sealed class ReservationOutcome {
    abstract val window: LongRange
    abstract val target: Reservation

    /** When the reservation starts — the window's start, unless the reservation starts earlier. */
    val start: Long get() = minOf(window.first, target.startEpochSec)

    /** The reservation's host label. */
    val name: String get() = target.hostLabel

    /**
     * Created only after the filter and lock-run checks pass.
     */
    class Accepted(
        override val window: LongRange,
        override val target: Reservation,
        /** The lock run to execute during the visit, holding only the slots that are kept. */
        val plan: LockRun,
        /**
         * True when the rig's plugin confirmed it can run a reserved visit; otherwise the visit is
         * described as possibly starting early.
         */
        val mayStartEarly: Boolean
    ) : ReservationOutcome() {
        /**
         * Whether a lock run is for this visit's target and lies entirely inside the reserved
         * window.
         */
        fun fitsPlan(packet: LockRun) =
            packet.target == plan.target
                && packet.firstSlotStart() >= window.first
                && packet.lastSlotEnd()    <= window.last
    }

    /**
     * The reason is shown to the user verbatim, in the middle of the line for this reservation.
     */
    class Rejected(
        override val window: LongRange,
        override val target: Reservation,
        val reason: String
    ) : ReservationOutcome()
}
