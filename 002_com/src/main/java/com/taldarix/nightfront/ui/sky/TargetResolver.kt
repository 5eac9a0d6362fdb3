/*
 * Maps a frame source to a target name through the model's bookings, then, after a chain of
 * checks, switches the workspace to the owning tab and selects that target.
 */
package com.taldarix.nightfront.ui.sky

import com.taldarix.nightfront.ui.AnalysisState
import com.taldarix.nightfront.ui.TargetActions
import com.taldarix.nightfront.mosaic.Workspace

/** Looks up target names for frame sources and shows the target in its tab. */
internal object TargetResolver {
    /**
     * Target sources match on contact, mosaic sources on checkOut; the first match gives checkOut,
     * else name, and no match gives null.
     */
    fun resolveName(model: AnalysisState, source: FrameSource): String? =
        when (source) {
            is FrameSource.TargetSource -> model.bookings()
                .firstOrNull { it.contact == source.targetId }
                ?.let { it.checkOut ?: it.name }
            is FrameSource.MosaicSource -> model.bookings()
                .firstOrNull { it.checkOut == source.mosaicId }
                ?.let { it.checkOut ?: it.name }
        }

    /**
     * Returns null on success, otherwise the message of the first failing check.
     */
    fun applyTarget(workspace: Workspace, selection: SelectionModel): String? {
        val source = selection.pendingAction
            ?: return "This frame is not a target yet: Create it first."
        val tab = workspace.sessions.firstOrNull { it.sessionId == selection.name }
            ?: return "That config is no longer open, so its target card cannot be shown."
        val targetName = resolveName(tab.model, source)
            ?: return UiMessages.notOnTargetListMessage(source.displayName)
        if (!TargetActions.hasTarget(tab.model, targetName)) {
            return UiMessages.hiddenTargetMessage(source.displayName)
        }
        // Runs only after every check passes.
        workspace.selectSession(tab)
        TargetActions.selectTarget(tab, targetName)
        return null
    }
}
