/*
 * Turns the analysis state and a chosen FrameComparison into a ComparisonProposal and finds which
 * proposal mark lies under a point. Data flows from the reservation matched by id, to the booking
 * whose contact equals the reservation's targetId, to the transit picked by TransitChecks. The
 * transit's visible stars become marks, with in-field flags from ComparisonSearch when both a
 * frame pose and bounds exist. An optional proposed pose is added last. buildSnapshot returns null
 * only when the reservation is missing.
 */
package com.taldarix.nightfront.ui.sky

import com.taldarix.nightfront.astro.CatalogEntry
import com.taldarix.nightfront.astro.SkyView
import com.taldarix.nightfront.discovery.ComparisonPoint
import com.taldarix.nightfront.discovery.ComparisonSearch
import com.taldarix.nightfront.app.ReservationConfig
import com.taldarix.nightfront.app.TransitChecks
import com.taldarix.nightfront.skymap.FramePose
import com.taldarix.nightfront.ui.AnalysisState
import com.taldarix.nightfront.ui.ComparisonRowBuilder
import kotlin.math.hypot

/**
 * Builds a comparison snapshot from the analysis state and the chosen comparison, or null when
 * the comparison's reservation is no longer there.
 */
internal object SnapshotBuilder {
    /**
     * A null reservation list is treated as empty, and the first reservation with a matching id
     * wins.
     */
    fun findReservation(
        state: AnalysisState,
        comparison: FrameComparison,
    ): ReservationConfig? =
        (state.reservations ?: emptyList()).find { it.id == comparison.reservationId }

    fun buildSnapshot(
        state: AnalysisState,
        comparison: FrameComparison,
        framePose: FramePose?,
        bounds: CatalogEntry.Bounds?,
    ): ComparisonProposal? {
        val reservation = findReservation(state, comparison) ?: return null
        val form =
            state.bookings().find { it.contact == reservation.targetId }
        // With no booking, selectTransit gets null coordinates, and a non-offset pose later has no
        // centre.
        val booking = form?.booking
        val selected = TransitChecks.selectTransit(reservation, booking?.raDeg, booking?.decDeg, bounds)
        // A missing transit still yields a proposal under the comparison's label, but with no
        // marks, a count of 0 and no pose.
        if (selected == null) return ComparisonProposal(comparison.label, emptyList(), 0, null, false, false)

        val stars = ComparisonRowBuilder.visibleStars(selected)
        // Every star from visibleStars must carry RA and Dec, and below also a V magnitude,
        // because !! throws otherwise.
        val starPoints = stars.map { ComparisonPoint(it.raDeg!!, it.decDeg!!) }
        // matched is index-aligned with stars and starPoints, so matched[i] below belongs to
        // stars[i].
        val matched: List<Boolean> =
            if (framePose != null && bounds != null)
                ComparisonSearch.matchComparisonPoints(
                    starPoints, framePose.raDeg, framePose.decDeg, framePose.paDeg, bounds,
                )
            else
                starPoints.map { false } // no pose or bounds → nothing matches

        val markedStars =
            stars.mapIndexed { i, s ->
                ComparisonMark(
                    designation  = ComparisonRowBuilder.starLabel(s),
                    raDeg        = s.raDeg!!,
                    decDeg       = s.decDeg!!,
                    vMag         = s.vMag!!,
                    bMinusV      = s.bMinusV,
                    inField      = matched[i],
                )
            }
        // Match flags reach the rows only with a pose and bounds, and only when the bounds allow it.
        val rows =
            ComparisonRowBuilder.buildRows(
                snapshot = selected,
                inField = if (framePose != null && bounds != null && bounds.isValid) matched
                else null,
            )

        // The proposed view, or null without a usable proposal. Offset mode centres on the
        // proposal's own centre; other modes centre on the target's booked position.
        val p = selected.proposal
        // A pose exists only for a finite position angle and a kind other than "keep". An "offset"
        // kind whose centre Dec is NaN falls back to the booked position.
        val proposedPose =
            if (p == null) null
            else p.positionAngleDeg
                ?.takeIf { it.isFinite() && p.kind != "keep" }
                ?.let { pa ->
                    val off = p.kind == "offset" &&
                        p.centerRaDeg?.isFinite() == true &&
                        p.centerDecDeg?.isFinite() == true
                    val ra: Double?
                    val dec: Double?
                    if (off) {
                        // The !! cannot fail here, because off already required both values to be
                        // finite.
                        ra = p.centerRaDeg!!; dec = p.centerDecDeg!!
                    } else {
                        ra = form?.booking?.raDeg; dec = form?.booking?.decDeg
                    }
                    // In non-offset mode without a booking, ra and dec stay null, so no pose is
                    // made.
                    if (ra != null && dec != null)
                        // This inField counts matches at the proposed pose, unlike matched, which
                        // uses the current framePose. It is 0 without bounds.
                        ComparisonProposalPose(
                            raDeg = ra,
                            decDeg = dec,
                            paDeg = pa,
                            inField = if (bounds != null) ComparisonSearch.countMatches(starPoints, ra, dec, pa, bounds) else 0,
                            offset = off,
                        )
                    else null
                }

        // The rank is the number of stars in field at the current pose; for example, 5 stars with
        // 3 matched give 3.
        val rawCount = matched.count { it }
        // The proposal is locked whenever the transit has a variables source; flipped is always
        // true here.
        val varReady = selected.variablesSource != null
        return ComparisonProposal(
            name = comparison.label,
            marks = markedStars,
            rank = rawCount,
            pose = proposedPose,
            flipped = true,
            locked = varReady,
            notes = rows,
        )
    }

    /** The star mark projected nearest to ([x], [y]) and no more than 10 from it, or null. */
    fun markAt(view: SkyView, proposal: ComparisonProposal, x: Double, y: Double): ComparisonMark? =
        proposal.marks
            .mapNotNull { mark ->
                view.project(mark.raDeg, mark.decDeg)?.let { point -> mark to hypot(point.x - x, point.y - y) }
            }
            .filter { it.second <= 10.0 }
            .minByOrNull { it.second }
            ?.first
}
