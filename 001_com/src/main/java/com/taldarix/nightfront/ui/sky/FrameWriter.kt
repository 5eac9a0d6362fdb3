package com.taldarix.nightfront.ui.sky

import com.taldarix.nightfront.mosaic.Answer
import com.taldarix.nightfront.mosaic.AppState
import com.taldarix.nightfront.mosaic.ConfigTargets.FramedWriteOutcome
import com.taldarix.nightfront.mosaic.ConfigTargets.MoveResult
import com.taldarix.nightfront.mosaic.ConfigTargets.MoveStep
import com.taldarix.nightfront.skymap.FrameOutcome

/**
 * The framing screen's writes: no-blocker gates, selection resolution, Create, Move and
 * post-write rebinding.
 */
internal object FrameWriter {
    /** The reason framing writes are blocked right now, or null when they are allowed. */
    fun blockMessage(state: AppState): String? =
        FrameMessages.blockedReason(TabStyleResolver.resolve(TabStyleResolver.resolve(state)))

    /** Whether the current save state answers Yes. */
    private fun isAnswerYes(state: AppState): Boolean = state.app.computeSaveState() == Answer.Yes

    /** True when the write was made while saving and the save state now answers No. */
    private fun isBlockedByNo(state: AppState, wasWriting: Boolean): Boolean =
        wasWriting && state.app.computeSaveState() == Answer.No

    /** Rebind the pane's selection to its target, when that target still resolves. */
    private fun resolveSelection(state: AppState, pane: FramePaneState) {
        // Derived fresh from the current state, so it only claims a frame that still exists.
        val selection: Selection? =
            when (val target = pane.target) {
                is FrameTarget.ByPanelKey ->
                    state.app.events.firstOrNull { it.key == target.panelKey }?.let { event ->
                        SelectionResolver.resolve(state, event)
                    }

                is FrameTarget.ByMosaic ->
                    SelectionResolver.resolve(state, target.mosaicKey)

                null -> null
            }
        // A null result keeps the previous selection rather than clearing it.
        if (selection != null) pane.selection = selection
    }

    /** Create a target from the pane's camera frame. */
    fun saveFrame(
        state: AppState,
        pane: FramePaneState,
        title: String,
    ): FramedWriteOutcome {
        // Checked first, so a pane framed for another config never reaches any other gate or
        // write.
        if (pane.sessionId != state.sessionId) {
            return failure("That config is no longer the one framed for. Nothing was changed.")
        }
        blockMessage(state)?.let { return failure(it) }
        pane.errorMessage?.let { return failure(it) }
        // A pane already bound to an existing target is refused here.
        pane.target?.let { return failure(FrameMessages.alreadyMovedMessage(it.key)) }
        // Without a camera, the refusal reason from framing is preferred over the generic hint.
        val camera =
            pane.camera
                ?: return failure(
                    (pane.frameOutcome as? FrameOutcome.Refused)?.reason
                        ?: "There is no frame to write: choose a config with a camera under Frame for.",
                )
        val app = state.app
        // Captured before the write so the saved note can tell a Yes-to-No change caused by this
        // write.
        val wasWriting = isAnswerYes(state)
        val outcome = app.createTarget(title, camera, pane.catalogObject)
        // A write that was not applied leaves the pane's target and selection untouched.
        if (!outcome.applied) return outcome
        // Rebind to the new target: a single panel by name, else the whole mosaic by title.
        val trimmed = title.trim()
        // A single-target camera yields a free panel found by name; several yield a mosaic found
        // by title. lastOrNull picks the newest on duplicates, and no match leaves the target
        // unset.
        if (camera.targets.size == 1) {
            app.events.lastOrNull { it.name == trimmed && it.mosaicKey == null }?.let {
                pane.target = FrameTarget.ByPanelKey(it.key, it.name)
            }
        } else {
            app.events.lastOrNull { it.title == trimmed && it.mosaicKey != null }
                ?.let { pane.target = FrameTarget.ByMosaic(checkNotNull(it.mosaicKey), trimmed) }
        }
        // The selection follows the newly bound target.
        resolveSelection(state, pane)
        return outcome.copy(
            message = FrameMessages.appendSavedNote(outcome.message, isBlockedByNo(state, wasWriting)),
        )
    }

    /**
     * Validate a Move of the framed target: a move that changes panels is returned pending,
     * anything else ends here with its status message.
     */
    fun moveFrame(
        state: AppState,
        pane: FramePaneState,
    ): WriteResult {
        if (pane.sessionId != state.sessionId) {
            return WriteResult.Failure("That config is no longer the one framed for. Nothing was changed.")
        }
        blockMessage(state)?.let { return WriteResult.Failure(it) }
        pane.errorMessage?.let { return WriteResult.Failure(it) }
        val pose =
            pane.framePose
                ?: return WriteResult.Failure("There is no frame to write: choose a config with a camera under Frame for.")
        val target =
            pane.target
                ?: return WriteResult.Failure("This frame is a new one: Create it instead.")
        val app = state.app
        // A non-null second value is the reason the write cannot start.
        app.prepareWrite().second?.let { return WriteResult.Failure(it) }
        val wasWriting = isAnswerYes(state)
        return when (target) {
            is FrameTarget.ByPanelKey -> {
                val panel =
                    app.events.firstOrNull { it.key == target.panelKey }
                        ?: return WriteResult.Failure(FrameMessages.targetRemovedMessage(target.key))
                if (panel.mosaicKey != null) {
                    return WriteResult.Failure(
                        "A mosaic panel never moves alone: frame its whole mosaic to move it. Nothing was changed.",
                    )
                }
                // The same tolerance goes to the plan and the reframe, so both judge the move
                // alike.
                val tolerance = 0.005
                val plan = app.planReframe(panel, pose.raDeg, pose.decDeg, pose.paDeg, tolerance)
                val planMessage = app.statusMessage
                // A non-null result means panels must change; it is deferred with the session id
                // so applyEdit can reject it for a different config.
                app.reframeTarget(panel, pose.raDeg, pose.decDeg, pose.paDeg, tolerance)
                    ?.let { return WriteResult.Pending(MoveChange.Relocate(state.sessionId, it)) }
                // A status message set by the reframe attempt itself wins over the generic one.
                val reframeMessage = app.statusMessage
                // Compared by reference: only a message object other than the one left after
                // planning counts as the reframe's own; otherwise the panel-name fallback is used.
                val noChange = reframeMessage?.takeIf { it !== planMessage }
                    ?: FrameMessages.alreadyThereMessage(panel.name)
                // A non-refused no-op still rebinds and may carry the saved note.
                if (plan !is MoveStep.Refusal) {
                    resolveSelection(state, pane)
                    return WriteResult.Failure(
                        FrameMessages.appendSavedNote(noChange, isBlockedByNo(state, wasWriting)),
                    )
                }
                // A refusal stays a plain no-op with the reason.
                WriteResult.Failure(noChange)
            }

            is FrameTarget.ByMosaic ->
                when (val planned = app.planMove(target.mosaicKey, pose.raDeg, pose.decDeg, pose.paDeg)) {
                    is MoveResult.Refused -> {
                        // A genuine no-op still rebinds the selection.
                        if (planned.noChange) resolveSelection(state, pane)
                        WriteResult.Failure(planned.reason)
                    }

                    is MoveResult.Planned ->
                        if (planned.plan.moveCount <= 0) {
                            // No panel actually moves: write it directly, then rebind on success.
                            val outcome =
                                app.planMosaicMove(
                                    target.mosaicKey,
                                    pose.raDeg,
                                    pose.decDeg,
                                    pose.paDeg,
                                )
                            if (outcome.applied) resolveSelection(state, pane)
                            // Direct writes end here; the result carries only the status line,
                            // whether applied or not.
                            WriteResult.Failure(
                                FrameMessages.appendSavedNote(
                                    outcome.message,
                                    wasBlockedByNo = outcome.applied && isBlockedByNo(state, wasWriting),
                                ),
                            )
                        } else {
                            // The pose is carried along so applyEdit writes exactly the validated
                            // position.
                            WriteResult.Pending(
                                MoveChange.MosaicMove(
                                    state.sessionId,
                                    planned.plan,
                                    pose.raDeg,
                                    pose.decDeg,
                                    pose.paDeg,
                                ),
                            )
                        }
                }
        }
    }

    /**
     * Apply a pending Move, then rebind the pane and return the status line. The pane is
     * rebound only while it still frames the session the change was computed for.
     */
    fun applyEdit(
        state: AppState,
        pane: FramePaneState,
        change: MoveChange,
    ): String {
        // The change's own session is checked here; the pane's session is checked later, and only
        // for rebinding.
        if (change.sessionId != state.sessionId) {
            return "That config is no longer the one framed for. Nothing was changed."
        }
        blockMessage(state)?.let { return it }
        val app = state.app
        app.prepareWrite().second?.let { return it }
        // Read after the session, block and prepare checks, so the note reflects the save state
        // just before the move is applied.
        val wasWriting = isAnswerYes(state)
        val (message, applied) =
            when (change) {
                is MoveChange.Relocate -> {
                    val panel = change.move.panel
                    val title = app.moveTitle(change.move)
                    app.selectVariant(title)
                    // Counted as applied only if the panel is still listed and not locked
                    // afterwards.
                    title to (panel in app.events && !panel.isLocked)
                }
                is MoveChange.MosaicMove -> {
                    val outcome =
                        app.planMosaicMove(
                            change.plan.key,
                            change.raDeg,
                            change.decDeg,
                            change.paDeg,
                        )
                    outcome.message to outcome.applied
                }
            }
        // Rebind only when the write really happened, so a refused write never moves the sky.
        if (applied && pane.sessionId == state.sessionId) {
            resolveSelection(state, pane)
        }
        // The saved note is added only when the write actually applied.
        return FrameMessages.appendSavedNote(message, applied && isBlockedByNo(state, wasWriting))
    }

    /**
     * Every early exit of saveFrame reports applied = false with its reason.
     */
    private fun failure(message: String) = FramedWriteOutcome(applied = false, message = message)
}
