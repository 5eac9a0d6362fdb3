package com.taldarix.nightfront.processing

import java.nio.file.Path

/** Reads the levels of the frame at [path]. */
fun interface FrameLoader {
    /**
     * Returns a result so an unreadable frame carries its reason.
     */
    fun load(path: Path): LoadResult
}
