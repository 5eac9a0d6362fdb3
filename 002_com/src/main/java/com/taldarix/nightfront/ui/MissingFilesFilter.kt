/*
 * Finds the master groups whose expected file is missing or is not a non-empty file. FLAT groups
 * are skipped, the result keeps the input order, and empty input gives an empty list.
 */
package com.taldarix.nightfront.ui

import com.taldarix.nightfront.processing.FrameKind
import com.taldarix.nightfront.processing.MasterGroup
import java.nio.file.Path
import kotlinx.coroutines.CoroutineScope

private class MissingFilesFilter(
    private val groups: List<MasterGroup>,
    private val folder: Path,
    private val blinkReviewer: BlinkReviewer,
) {

    suspend fun runWith(scope: CoroutineScope): List<MasterGroup> {
        val missing = mutableListOf<MasterGroup>()
        for (g in groups) {
            if (g.kind == FrameKind.FLAT) continue
            // The expected path is folder, then blinkReviewer.folderFor(kind), then
            // proposedFileName.
            val sidecar = folder
                .resolve(blinkReviewer.folderFor(g.kind))
                .resolve(g.proposedFileName)
            if (!isNonEmptyFile(sidecar)) missing += g
        }
        return missing
    }

}
