/*
 * Turns a stored transit comparison check into the one-line status notice for the comparison-stars
 * header. `buildStatus` picks the check through `TransitChecks.selectTransit` and maps its visible
 * stars to points with `toComparisonStars`. It counts how many fall in the frame with
 * `ComparisonSearch.countMatches` and, below three, asks `describeProposal` whether the stored
 * proposal's angle or offset frames more. All wording comes from `ComparisonMessages`, and the
 * checks run in a fixed order: the in-progress state, then a missing check, then missing pointing
 * data, then the count.
 */
package com.taldarix.nightfront.ui

import com.taldarix.nightfront.app.ComparisonProposalConfig
import com.taldarix.nightfront.app.ReservationConfig
import com.taldarix.nightfront.app.TransitChecks
import com.taldarix.nightfront.app.TransitComparisonsConfig
import com.taldarix.nightfront.astro.CatalogEntry
import com.taldarix.nightfront.astro.angularSeparation
import com.taldarix.nightfront.discovery.ComparisonPoint
import com.taldarix.nightfront.discovery.ComparisonSearch

/**
 * Builds the comparison-stars status line and maps stored checks to `:discovery` points.
 */
internal object ComparisonStatusBuilder {

    /** The header line plus whether it's cautionary. [checking] true shows a neutral "Checking…" state. */
    fun buildStatus(
        config: ReservationConfig,
        targetRaDeg: Double?,
        targetDecDeg: Double?,
        rotationDegrees: Double,
        bounds: CatalogEntry.Bounds?,
        checking: Boolean,
        recheckFailure: String?,
        hasHost: Boolean,
        modelNotes: List<String>,
    ): WarningNotice {
        // The in-progress state wins over everything, including a recorded refresh failure.
        if (checking) return WarningNotice("Checking comparison stars…", false, null)
        // With no selected check, the notice always warns, and an action is offered only when
        // there is a host.
        val nonNull = TransitChecks.selectTransit(config, targetRaDeg, targetDecDeg, bounds)
            ?: return if (recheckFailure != null) WarningNotice(
                ComparisonMessages.notCheckedNote(recheckFailure), warn = true,
                action = if (hasHost) "Retry" else null,
            ) else WarningNotice(
                "Comparison stars not checked.", warn = true,
                action = if (hasHost) "Check comparison stars" else null,
            )
        // A failed recheck turns the action into "Retry" instead of a refresh.
        val action = when {
            !hasHost -> null
            recheckFailure != null -> "Retry"
            else -> "Refresh comparison stars"
        }
        val failureNote = if (recheckFailure != null) " ${ComparisonMessages.refreshFailedNote(recheckFailure)}" else ""
        // A null `variablesSource` is read as VSX having been unreachable.
        val variableBrief = if (nonNull.variablesSource == null) " Known variables not excluded (VSX unreachable)." else ""
        // Only the two PixInsight sources yield a note; any other source adds nothing.
        val vizierBrief = ComparisonMessages.vizierUnreachableNote(nonNull.source) ?: ""
        val modelBrief = ComparisonMessages.joinSentences(modelNotes)
        // Context sentences keep this order, and every message below appends the failure note
        // last.
        val briefContext = variableBrief + vizierBrief + modelBrief
        val stars: List<ComparisonPoint> = nonNull.toComparisonStars()
        // Without a target position or valid bounds, no in-field count is possible, so only the
        // stored total is reported.
        if (targetRaDeg == null || targetDecDeg == null || bounds == null || !bounds.isValid) {
            // Bounds are tested first, so a missing camera is reported even when the target is
            // also missing.
            val host = if (bounds == null || !bounds.isValid) "this rig has no camera set" else "its host target is not on the list"
            return WarningNotice(
                ComparisonMessages.starCountLabel(stars.size) + " stored; $host." + briefContext + failureNote,
                warn = true,
                action = action,
            )
        }
        val angle = rotationDegrees
        val inField = ComparisonSearch.countMatches(stars, targetRaDeg, targetDecDeg, angle, bounds)
        // Three stars is the threshold; exactly 3 in the field gives a non-warning notice.
        if (inField >= 3) {
            return WarningNotice(
                ComparisonMessages.starsInFieldNote(inField, angle) + briefContext + failureNote,
                warn = false, action = action,
            )
        }
        // A null suggestion makes the partial note simply end with a period.
        val suggestion = describeProposal(nonNull.proposal, stars, targetRaDeg, targetDecDeg, bounds, inField)
        return WarningNotice(
            ComparisonMessages.partialFieldNote(inField, angle, suggestion) + briefContext + failureNote,
            warn = true,
            action = action,
        )
    }

    /**
     * What the stored proposal finds at its own angle, or null when it does no better than the dialled count.
     */
    private fun describeProposal(
        proposal: ComparisonProposalConfig?,
        stars: List<ComparisonPoint>, hostRa: Double, hostDec: Double,
        bounds: CatalogEntry.Bounds, dialled: Int,
    ): String? {
        proposal ?: return null
        // Non-finite values count as missing.
        val angle = proposal.positionAngleDeg?.takeIf { it.isFinite() } ?: return null
        val centerRa = proposal.centerRaDeg?.takeIf { it.isFinite() }
        val centerDec = proposal.centerDecDeg?.takeIf { it.isFinite() }
        // Offset pointing needs kind "offset" and both finite center values; otherwise the
        // proposal's angle is tried at the host position. This makes the `!!` below unreachable on
        // null.
        val offsets = proposal.kind == "offset" && centerRa != null && centerDec != null
        val pointingRa = if (offsets) centerRa!! else hostRa
        val pointingDec = if (offsets) centerDec!! else hostDec
        val found = ComparisonSearch.countMatches(stars, pointingRa, pointingDec, angle, bounds)
        // The proposal is mentioned only when it is strictly better; for example, dialled 2 and
        // found 2 gives null.
        if (found <= dialled) return null
        return when {
            // The separation is multiplied by 60 for the note's arcminute figure.
            offsets -> ComparisonMessages.frameMovedNote(found, angle,
                angularSeparation(hostRa, hostDec, centerRa!!, centerDec!!) * 60.0)
            // A rotation-only proposal that still finds fewer than three, such as 2 against a
            // dialled 1, falls to the rotation-limit wording.
            found >= 3 -> ComparisonMessages.countAtDistanceNote(found, angle)
            else -> ComparisonMessages.rotationLimitNote(found, angle)
        }
    }

    /** Maps a stored transit check to the reusable [ComparisonPoint] stars. */
    fun TransitComparisonsConfig.toComparisonStars(): List<ComparisonPoint> =
        ComparisonRowBuilder.visibleStars(this).map { ComparisonPoint(it.raDeg!!, it.decDeg!!) }
}
