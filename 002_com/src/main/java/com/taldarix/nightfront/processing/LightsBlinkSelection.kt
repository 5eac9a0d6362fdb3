package com.taldarix.nightfront.processing

import java.nio.file.Path

/**
 * Selection state for the Lights blink flow: the loaded frames plus the
 * filters and session directories that are currently ticked. A frame is
 * selected when both its filter label and its session directory are ticked.
 */
internal data class LightsBlinkSelection(
    private val frames: List<LightsBlinkFrame>,
    val tickedFilters: Set<String>,
    val tickedSessions: Set<Path>,
) {
    fun filterNames(): List<String> =
        frames.map { filterLabelOf(it) }.distinct().sorted()

    /**
     * Ordered by each path's string form.
     */
    fun sessionDirectories(): List<Path> =
        frames.map { sessionDirectoryOf(it) }.distinct().sortedWith(compareBy { it.toString() })

    fun countByFilter(filter: String): Int =
        frames.count { filterLabelOf(it) == filter }

    fun countBySession(sessionDir: Path): Int =
        frames.count { sessionDirectoryOf(it) == sessionDir }

    /**
     * A frame needs both its filter and its session ticked; unticking either one drops it,
     * whatever the other says.
     */
    fun selectedFrames(): List<LightsBlinkFrame> =
        frames.filter { filterLabelOf(it) in tickedFilters && sessionDirectoryOf(it) in tickedSessions }

    fun hasSelection(): Boolean = selectedFrames().isNotEmpty()

    /**
     * Returns a modified copy and leaves this instance unchanged.
     */
    fun toggleFilter(filter: String): LightsBlinkSelection =
        copy(tickedFilters = tickedFilters.toggle(filter))

    fun toggleSession(sessionDir: Path): LightsBlinkSelection =
        copy(tickedSessions = tickedSessions.toggle(sessionDir))

    companion object {
        // With no frames, both ticked sets are empty and hasSelection() is false.
        fun fromFrames(frames: List<LightsBlinkFrame>): LightsBlinkSelection =
            LightsBlinkSelection(
                frames = frames,
                // Default: every filter and every session ticked.
                tickedFilters = frames.map { filterLabelOf(it) }.toSet(),
                tickedSessions = frames.map { sessionDirectoryOf(it) }.toSet(),
            )

        // Null or blank filter values share the "(no filter)" label, so those frames are ticked
        // and counted as one group.
        fun filterLabelOf(frame: LightsBlinkFrame): String =
            frame.original.filter?.takeIf { it.isNotBlank() } ?: "(no filter)"

        /** Capture-session proxy: a frame's parent directory, or its own path when it has none. */
        fun sessionDirectoryOf(frame: LightsBlinkFrame): Path =
            frame.original.path.parent ?: frame.original.path
    }
}
