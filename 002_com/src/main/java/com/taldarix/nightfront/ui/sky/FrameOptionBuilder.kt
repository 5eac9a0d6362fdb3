/*
 * Gathers the facts about each session's frame and turns them into picker options, each with a
 * status. factsOf reads one session's model and also re-reads its file to see whether it still
 * matches the text that was loaded. statusOf ranks those facts into one status, and buildOptions
 * pairs each facts record with that status.
 */
package com.taldarix.nightfront.ui.sky

import com.taldarix.nightfront.ui.ScreenState
import kotlin.io.nameWithoutExtension

/**
 * Assembly of the frame pickers' options and the status of each.
 */
internal object FrameOptionBuilder {

    /**
     * The checks run in this order and the first true one wins, so a read-only frame reports
     * READ_ONLY even if it also has no optics or no file; only a frame that passes all five checks
     * is WRITABLE.
     */
    fun statusOf(facts: FrameTabFacts): FrameTabState = when {
        facts.readOnly -> FrameTabState.READ_ONLY
        facts.fieldDeg == null -> FrameTabState.NO_CAMERA
        !facts.hasFile -> FrameTabState.NEVER_SAVED
        !facts.resolved -> FrameTabState.LOADING
        facts.changedOnDisk -> FrameTabState.CHANGED_ON_DISK
        else -> FrameTabState.WRITABLE
    }

    fun buildOptions(facts: List<FrameTabFacts>): List<FrameForOption> =
        facts.map { FrameForOption(it, statusOf(it)) }

    /** The session's trimmed title, else its file's name, else "Untitled". */
    fun titleOf(session: ScreenState): String {
        // For example, a blank title with file "m31.json" gives "m31", and a blank title with no
        // file gives "Untitled".
        val title = session.model.name.trim()
        return if (title.isBlank()) session.model.file?.nameWithoutExtension ?: "Untitled" else title
    }

    /** Collects the facts about one session's frame. */
    fun factsOf(session: ScreenState): FrameTabFacts {
        // If the file can't be read, the result is null, which differs from any non-null loaded
        // text, so the frame counts as changed on disk.
        return FrameTabFacts(
            id = session.sessionId,
            name = titleOf(session),
            fieldDeg = session.model.optics?.let { it.horizontalFov to it.verticalFov },
            hasFile = session.model.file != null,
            resolved = session.model.targetsResolved(),
            changedOnDisk = session.model.file?.let { runCatching { it.readText() }.getOrNull() != session.model.imaging.loadedText } ?: false,
            readOnly = session.model.configError() != null,
        )
    }
}
