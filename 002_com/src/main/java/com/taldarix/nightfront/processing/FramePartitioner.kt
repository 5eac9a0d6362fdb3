package com.taldarix.nightfront.processing

import java.nio.file.Path

/**
 * Decides, just before a stack's commands are written, which frames still exist
 * on disk. A frame that is gone by stacking time is left out rather than
 * attempted.
 *
 * Existence is asked per frame, each frame once, and the verdict is remembered,
 * so the present frames and their filter groupings are decided together and
 * cannot drift between passes.
 *
 * Pure: the filesystem is behind a probe.
 */
object FramePartitioner {

    fun resolve(
        paths: List<Path>,
        framesByFilter: Map<String, List<Path>>,
        exists: (Path) -> Boolean,
    ): Verdict {
        // Keyed by path, so a frame listed twice or under several filters is probed once and gets
        // one verdict everywhere it appears.
        val cache = LinkedHashMap<Path, Boolean>()
        fun present(path: Path) = cache.getOrPut(path) { exists(path) }

        val survivors = paths.filter(::present)
        // This reads only verdicts already cached by the line above, so survivors and missing
        // always split paths exactly, duplicates included.
        val missing = paths.filterNot(::present)

        val byFilter = LinkedHashMap<String, List<Path>>()
        val emptied = mutableListOf<String>()
        // Frames listed here but absent from paths are probed as well and can appear in
        // presentByFilter.
        framesByFilter.forEach { (filter, frames) ->
            val present = frames.filter(::present)
            // A filter given no frames at all matches neither branch and is left out of both
            // byFilter and emptied.
            when {
                present.isNotEmpty() -> byFilter[filter] = present
                // The filter had frames and every one is gone: it is named
                // rather than silently dropped.
                frames.isNotEmpty() -> emptied += filter
            }
        }
        return Verdict(survivors, byFilter, missing, emptied)
    }

    /** The file name, or the whole path when it has none. */
    private fun displayName(path: Path): String = path.fileName?.toString() ?: path.toString()

    data class Verdict(
        /** The frames of the checked list still on disk, order kept. */
        val presentFrames: List<Path>,
        /** Filter → its frames still on disk, order kept; filters with none left are absent. */
        val presentByFilter: Map<String, List<Path>>,
        /** Frames of the checked list that are gone. */
        val missing: List<Path>,
        /** Filters that had frames and whose every frame vanished. */
        val emptiedFilters: List<String>,
    ) {
        val isNothingPresent: Boolean get() = presentFrames.isEmpty()

        /** Names up to five missing frames and the emptied filters, or null
         * when nothing is missing. */
        fun describeMissing(): String? {
            if (missing.isEmpty()) return null
            val names = missing.take(5).joinToString(", ") { displayName(it) }
            // With eight missing frames, five names are shown, followed by " and 3 more".
            val extra = if (missing.size > 5) " and ${missing.size - 5} more" else ""
            val emptied = if (emptiedFilters.isEmpty()) ""
            else " — no frames left for ${emptiedFilters.joinToString(", ")}"
            return "${missing.size} frame(s) were gone when the stack ran and were left out: " +
                    names + extra + emptied
        }
    }
}
