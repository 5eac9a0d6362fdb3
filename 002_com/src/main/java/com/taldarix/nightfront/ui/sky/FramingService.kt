/*
 * Checks, applies and reports frame writes for the selection on one tab. Each result is either a
 * message (FrameCommand.Said) or a FramingRequest that waits for the user's confirmation.
 * writeFrame records a new frame under a name. moveFrame moves an existing one: targets with
 * motion go through placeFrame, and other targets and mosaics are written directly or turned into
 * a request. A confirmed request comes back through applyWrite, which checks the tab again and
 * performs the stored step. Each public entry point samples the flip state before writing, so
 * savedNote learns whether the write moved that state from Yes to No.
 */
package com.taldarix.nightfront.ui.sky

import com.taldarix.nightfront.app.TailOffsetConfig
import com.taldarix.nightfront.app.TailOffsetRules
import com.taldarix.nightfront.astro.SkyPoint
import com.taldarix.nightfront.skymap.FramePose
import com.taldarix.nightfront.skymap.LayoutResult
import com.taldarix.nightfront.ui.AnalysisState
import com.taldarix.nightfront.ui.BookingForm
import com.taldarix.nightfront.ui.ScreenState
import com.taldarix.nightfront.ui.TriState

/**
 * Writes, moves and creates frames for the selection of a tab, and
 * applies confirmed framing requests.
 */
internal object FramingService {

    /**
     * Every guard refusal in writeFrame is built here, so those results carry ok = false and
     * differ only in their message.
     */
    private fun failure(message: String): AnalysisState.SessionResult {
        return AnalysisState.SessionResult(ok = false, message = message)
    }

    /** The reason framing writes are refused on this tab, or null. */
    fun describeBlock(tab: ScreenState): String? {
        // Builds the tab's facts, reduces them to a status and maps that status to a hint. Callers
        // return early only on a non-null hint, so null lets the write go ahead.
        return UiMessages.frameTabStateHint(FrameOptionBuilder.statusOf(FrameOptionBuilder.factsOf(tab)))
    }

    private fun isFlipAllowed(tab: ScreenState): Boolean {
        // Sampled before a write; isFlipBlocked compares this sample with the state after the
        // write.
        return tab.model.unsavedChanges() == TriState.Yes
    }

    /** [edited] on a config whose flip state is No. */
    private fun isFlipBlocked(tab: ScreenState, edited: Boolean): Boolean {
        // Example: Yes before the write and No after gives true for savedNote. No before gives
        // false whatever the state becomes.
        return edited && tab.model.unsavedChanges() == TriState.No
    }

    /**
     * True when [moved] holds, the model records no block reason and its
     * flip state is No.
     */
    fun canSkipWrite(tab: ScreenState, moved: Boolean): Boolean {
        // Callers pass their own step's success as [moved], so a failed step gives false whatever
        // the model holds. The result becomes the flag of FrameCommand.Said.
        return moved && tab.model.blockReason == null && tab.model.unsavedChanges() == TriState.No
    }

    /**
     * Seeds the selection with a frame built from its pending action, when
     * that source still resolves.
     */
    private fun applyTarget(tab: ScreenState, p: Frame) {
        // With no pending action there is nothing to resolve, and the selection is left untouched.
        val action = p.pendingAction ?: return
        // Either builder may give null, which the ?: after the when turns into an early return, so
        // applySeed only receives a built frame.
        val frame = when (action) {
            is FrameSource.TargetSource -> {
                // Targets are looked up by contact id, and the first match wins. A target that is
                // no longer among the bookings leaves the selection as it is.
                val entry = tab.model.bookings().firstOrNull { e -> e.contact == action.targetId }
                if (entry == null) {
                    return
                }
                FrameBuilder.buildFrame(tab, entry, p.date)
            }
            is FrameSource.MosaicSource ->
                FrameBuilder.buildFrameByName(tab, action.mosaicId)
        } ?: return
        p.applySeed(frame)
    }

    /**
     * Records the anchored frame under [frameName]; on success the
     * selection's pending action points at the matching record.
     */
    fun writeFrame(
        tab: ScreenState,
        p: Frame,
        frameName: String,
    ): AnalysisState.SessionResult {
        // These checks run in a fixed order, so the first refusal that applies is the one
        // reported, and nothing is written.
        if (p.name != tab.sessionId) {
            return failure("That config is no longer the one framed for. Nothing was changed.")
        }
        describeBlock(tab)?.let { return failure(it) }
        p.alias?.let { return failure(it) }
        // A selection that already has a pending action was written before, so it cannot be
        // written again. Below this line pendingAction is null until a matching record is found.
        p.pendingAction?.let { return failure(UiMessages.alreadyFrameMessage(it.displayName)) }
        // Without an anchor, a Refused layout supplies its own reason; any other sky state falls
        // back to the generic text.
        val frame = p.anchor
            ?: return failure(
                (p.sky as? LayoutResult.Refused)?.reason
                    ?: "There is no frame to write: choose a config with a camera under Frame for."
            )
        val model = tab.model
        // Sampled before checkName, so the flip comparison at the end covers that call.
        val flipMayProceed = isFlipAllowed(tab)
        val result = model.checkName(frameName, frame, p.obj)
        // A failed check is returned unchanged, with its own message and no pending action set.
        if (!result.ok) {
            return result
        }
        // Records are matched by the trimmed name, so a name given as " M31 " finds a record named
        // "M31".
        val trimmed = frameName.trim()
        // The panel count of the anchored layout picks the kind of record; a layout with zero
        // matches takes the mosaic branch.
        if (frame.matches.size == 1) {
            // A single panel matches the latest plain target record of that name.
            model.bookings().lastOrNull { e -> e.name == trimmed && e.checkOut == null }
                ?.let { entry ->
                    p.pendingAction = FrameSource.TargetSource(entry.contact, entry.name)
                }
        } else {
            // Several panels match the latest mosaic record of that mosaic name.
            model.bookings().lastOrNull { e ->
                e.checkOut == trimmed
            }?.let { entry ->
                p.pendingAction = FrameSource.MosaicSource(entry.checkOut!!, trimmed)
            }
        }
        // If no record matched, pendingAction is still null, applyTarget does nothing and the
        // successful result is still returned.
        applyTarget(tab, p)
        // Only the message is replaced; ok and the other fields of checkName's result are kept.
        return result.copy(
            message = UiMessages.savedNote(result.message, isFlipBlocked(tab, flipMayProceed)),
        )
    }

    /** Applies a confirmed [FramingRequest] to the tab it was made for. */
    fun applyWrite(
        tab: ScreenState,
        p: Frame,
        write: FramingRequest,
    ): FrameCommand.Said {
        // A request is applied only on the session it was made for; this refusal and the ones
        // after it change nothing.
        if (write.tabId != tab.sessionId) {
            return FrameCommand.Said(
                "That config is no longer the one framed for. Nothing was changed."
            )
        }
        describeBlock(tab)?.let { return FrameCommand.Said(it) }
        val model = tab.model
        // A reason in the second element of pendingBlock() refuses the request before any change
        // is made.
        model.pendingBlock().second?.let { return FrameCommand.Said(it) }
        val flipMayProceed = isFlipAllowed(tab)
        val applied = when (write) {
            is FramingRequest.SingleFramingRequest -> {
                // The booking is read before removeBooking so the success test below can look its
                // target up afterwards (bookings() builds new forms, so by its id).
                val booking = write.pending.booking
                val message = model.removeBooking(write.pending)
                model.showMessage(message)
                // Success needs the booking's contact to still be among the rebuilt bookings and
                // the booking read earlier to be not busy.
                Pair(message, model.bookings().any { it.contact == booking.contact } && !booking.isBusy)
            }
            is FramingRequest.MosaicFramingRequest -> {
                // The proposal supplies the mosaic name; the coordinates are the ones stored in
                // the request.
                val outcome = model.moveMosaic(
                    write.proposal.name, write.raDeg, write.decDeg, write.paDeg,
                )
                Pair(outcome.message, outcome.ok)
            }
        }
        var message = applied.first
        // moved, the returned flag, and placed, which decides re-seeding, both start from the
        // first step's success. A tail-offset follow-up below overrides both.
        var moved = canSkipWrite(tab, applied.second)
        var placed = applied.second
        (write as? FramingRequest.SingleFramingRequest)?.tailOffset?.let { planned ->
            if (moved) {
                val followUp = model.moveBooking(
                    (write as FramingRequest.SingleFramingRequest).pending.booking,
                    planned.config,
                )
                // The follow-up message is appended after a space, so both steps are reported
                // together.
                message += " ${followUp.message}"
                moved = canSkipWrite(tab, followUp.ok)
                placed = followUp.ok
            } else {
                placed = false
            }
        }
        // The selection is only re-seeded while it still belongs to this tab.
        if (placed && p.name == tab.sessionId) {
            applyTarget(tab, p)
        }
        // The flip note depends on the first step alone, while the flag reflects the last step
        // that ran.
        return FrameCommand.Said(
            UiMessages.savedNote(message, applied.second && isFlipBlocked(tab, flipMayProceed)),
            moved,
        )
    }

    /**
     * Moves an entry that has a rig and updates its tail offset when the
     * plan gives it a different one.
     */
    private fun placeFrame(
        tab: ScreenState,
        p: Frame,
        entry: BookingForm,
        pose: FramePose,
        flipBefore: Boolean,
    ): FrameCommand {
        val model = tab.model
        // Without a plan no offset can be derived, so the frame is refused as view only before
        // anything is written.
        val plan = p.plan ?: return FrameCommand.Said(
            "Its orbit cannot be placed on this night, so its frame is view only.",
        )
        // The pose counts as moved unless it sits exactly on the original position.
        val origin = p.originalPosition
        // Example: origin (10.0, 20.0) and pose (10.0, 20.0001) count as rubbed. Any pose counts
        // when no original position is known.
        val rubbed = origin == null ||
                pose.raDeg != origin.raDeg || pose.decDeg != origin.decDeg
        val userSetting = TailOffsetRules.selectCometOffset(entry.motion, entry.tailOffset)
        // A missing angle is read as 0.0, so a plan that yields 0.0 for an unset angle compares
        // equal and is not treated as a change.
        val staleOffset: TailOffsetConfig? = userSetting?.copy(
            angleFromTailDeg = userSetting.angleFromTailDeg ?: 0.0
        )
        // When the pose is not rubbed, planned equals staleOffset, so offsetPlan is null and no
        // offset is written.
        val planned = if (rubbed) plan.offsetTo(SkyPoint(pose.raDeg, pose.decDeg)) else staleOffset
        val offsetPlan = if (planned != staleOffset) OffsetPlan(planned) else null
        if (offsetPlan != null) {
            // The offset is checked before anything moves, and a non-null keepout message refuses
            // the whole placement.
            val keepout = model.offsetToPlan(entry, offsetPlan.config)
            if (keepout != null) {
                return FrameCommand.Said(keepout)
            }
        }
        val recorded = mutableListOf<String>()
        var movedWell = true
        // The same tolerance is passed to both moveFrame and writeBooking below.
        val tolerance = 0.005
        // The entry keeps its recorded position; only the angle follows the pose.
        val moved = model.moveFrame(
            entry, entry.booking.raDeg, entry.booking.decDeg, pose.paDeg, tolerance,
        )
        // Unchanged and Blocked answers skip the angle write and go straight to the offset step.
        if (moved != AnalysisState.MoveAnswer.Unchanged && moved !is AnalysisState.MoveAnswer.Blocked) {
            if (moved is AnalysisState.MoveAnswer.Refused) {
                return FrameCommand.Said(moved.reason)
            }
            // Read before writeBooking so that a new error can be told apart from one that was
            // already there.
            val keepout = model.lastError()
            val outcome = model.writeBooking(
                entry, entry.booking.raDeg, entry.booking.decDeg, pose.paDeg, tolerance,
            )
            // A pending outcome goes back for confirmation with offsetPlan attached, so applyWrite
            // runs the offset step after the confirmed write.
            if (outcome != null) {
                return FrameCommand.Confirm(
                    FramingRequest.SingleFramingRequest(tab.sessionId, outcome, offsetPlan),
                )
            }
            val blocker = model.lastError()
            // Compared by reference, not by text.
            if (blocker == null || blocker === keepout) {
                return FrameCommand.Said(UiMessages.alreadyThereMessage(entry.name))
            }
            // When canSkipWrite is false even for a successful step, the new error text is
            // returned alone and the offset step is skipped.
            if (!canSkipWrite(tab, true)) {
                return FrameCommand.Said(blocker)
            }
            // Otherwise the new error text stands as the report of the angle write.
            recorded.add(blocker)
        }
        if (offsetPlan != null) {
            val outcome = model.moveBooking(entry, offsetPlan.config)
            recorded.add(outcome.message)
            // A failed offset step returns the messages recorded so far, including its own.
            if (!outcome.ok) {
                return FrameCommand.Said(
                    UiMessages.savedNote(recorded.joinToString(" "), isFlipBlocked(tab, flipBefore)),
                )
            }
            // movedWell stays true when there is no offset step; here it follows the model after
            // the offset write.
            movedWell = canSkipWrite(tab, true)
        }
        applyTarget(tab, p)
        // Nothing recorded means neither step wrote, so the entry is reported as already in place,
        // with true as the flag.
        if (recorded.isEmpty()) {
            return FrameCommand.Said(UiMessages.alreadyThereMessage(entry.name), true)
        }
        return FrameCommand.Said(
            UiMessages.savedNote(recorded.joinToString(" "), isFlipBlocked(tab, flipBefore)),
            movedWell,
        )
    }

    /**
     * Moves the selection's existing frame to its current position. The guards match writeFrame's
     * but report through FrameCommand.Said, and a selection with no pending action must be created
     * instead.
     */
    fun moveFrame(tab: ScreenState, p: Frame): FrameCommand {
        if (p.name != tab.sessionId) {
            return FrameCommand.Said(
                "That config is no longer the one framed for. Nothing was changed.",
            )
        }
        describeBlock(tab)?.let { return FrameCommand.Said(it) }
        p.alias?.let { return FrameCommand.Said(it) }
        val pose = p.position
            ?: return FrameCommand.Said(
                "There is no frame to write: choose a config with a camera under Frame for.",
            )
        val action = p.pendingAction
            ?: return FrameCommand.Said("This frame is a new one: Create it instead.")
        val model = tab.model
        model.pendingBlock().second?.let { return FrameCommand.Said(it) }
        val flipBefore = isFlipAllowed(tab)
        return when (action) {
            is FrameSource.TargetSource -> {
                val entry = model.bookings().firstOrNull { e -> e.contact == action.targetId }
                    ?: return FrameCommand.Said(
                        UiMessages.notOnTargetListMessage(action.displayName)
                    )
                if (entry.checkOut != null) {
                    return FrameCommand.Said(
                        "A mosaic panel never moves alone: frame its whole mosaic to move it. Nothing was changed.",
                    )
                }
                // Bookings with motion go through placeFrame, which keeps their recorded position;
                // other bookings take the full pose.
                if (entry.motion != null) {
                    placeFrame(tab, p, entry, pose, flipBefore)
                } else {
                    // The answer from moveFrame only decides the reply; writeBooking is attempted
                    // whatever that answer was.
                    val moved = model.moveFrame(
                        entry, pose.raDeg, pose.decDeg, pose.paDeg, 0.005,
                    )
                    val proposalBlock = model.lastError()
                    // A pending outcome needs the user's confirmation before it is applied.
                    val outcome = model.writeBooking(
                        entry, pose.raDeg, pose.decDeg, pose.paDeg, 0.005,
                    )
                    if (outcome != null) {
                        return FrameCommand.Confirm(
                            FramingRequest.SingleFramingRequest(tab.sessionId, outcome),
                        )
                    }
                    val error = model.lastError()
                    // Compared by reference, not by text.
                    val errorChanged = error != null && error !== proposalBlock
                    // Example: if lastError after writeBooking is the same object read after
                    // moveFrame, the reply is the already-there message rather than that older
                    // error.
                    val blocker = if (errorChanged) error!! else UiMessages.alreadyThereMessage(entry.name)
                    if (moved is AnalysisState.MoveAnswer.Refused) {
                        return FrameCommand.Said(blocker)
                    }
                    applyTarget(tab, p)
                    // Only a Moved answer consults canSkipWrite, with errorChanged as its success;
                    // any other answer that was not refused reports true.
                    val settled = if (moved is AnalysisState.MoveAnswer.Moved) canSkipWrite(tab, errorChanged) else true
                    FrameCommand.Said(
                        UiMessages.savedNote(blocker, isFlipBlocked(tab, flipBefore)),
                        settled,
                    )
                }
            }
            is FrameSource.MosaicSource -> {
                // repositionTarget either moves the mosaic itself (Moved) or returns a Proposed
                // move for the code below to act on.
                val repositioned = model.repositionTarget(
                    action.mosaicId, pose.raDeg, pose.decDeg, pose.paDeg,
                )
                when (repositioned) {
                    is AnalysisState.RepositionAnswer.Moved -> {
                        if (repositioned.changed) {
                            applyTarget(tab, p)
                        }
                        // The changed value is also the command's flag, so an unchanged mosaic is
                        // neither re-seeded nor flagged.
                        FrameCommand.Said(repositioned.message, repositioned.changed)
                    }
                    is AnalysisState.RepositionAnswer.Proposed -> {
                        // Without conflicts the mosaic moves at once; otherwise the user confirms first.
                        if (repositioned.proposal.conflictCount <= 0) {
                            val result = model.moveMosaic(
                                action.mosaicId, pose.raDeg, pose.decDeg, pose.paDeg,
                            )
                            if (result.ok) {
                                applyTarget(tab, p)
                            }
                            FrameCommand.Said(
                                UiMessages.savedNote(
                                    result.message,
                                    result.ok && isFlipBlocked(tab, flipBefore),
                                ),
                                canSkipWrite(tab, result.ok),
                            )
                        } else {
                            // The pose's coordinates are stored so that applyWrite moves the
                            // mosaic to exactly this pose once the user confirms the conflicts.
                            FrameCommand.Confirm(
                                FramingRequest.MosaicFramingRequest(
                                    tab.sessionId, repositioned.proposal, pose.raDeg, pose.decDeg, pose.paDeg,
                                ),
                            )
                        }
                    }
                }
            }
        }
    }
}
