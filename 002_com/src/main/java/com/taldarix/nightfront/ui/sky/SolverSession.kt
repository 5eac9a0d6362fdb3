package com.taldarix.nightfront.ui.sky

import com.taldarix.nightfront.skymap.DecodeExecutor
import com.taldarix.nightfront.skymap.DeepZoomSource
import com.taldarix.nightfront.skymap.GalleryStore
import com.taldarix.nightfront.skymap.OriginalArchiver
import com.taldarix.nightfront.skymap.PlateSolver

import java.nio.file.Path

/**
 * The services of one session for [directory], closed together; a failure while closing
 * one of them does not stop the others from being closed.
 */
internal class SolverSession(
    val directory: Path,
    val profiles: GalleryStore,
    val frames: DecodeExecutor,
    val results: DeepZoomSource,
    val session: PlateSolver,
    val writer: DiskThumbnailCache,
    val options: OriginalArchiver?,
) : AutoCloseable {
    /**
     * Each step's exception is discarded, so close() never throws and callers are not told of a
     * failed step.
     */
    override fun close() {
        runCatching { session.cancelAll() }
        runCatching { session.shutdown() }
        runCatching { writer.close() }
        runCatching { frames.close() }
        // Only the source currently held is closed; nothing is closed when current() is null.
        runCatching { results.current()?.close() }
    }
}
