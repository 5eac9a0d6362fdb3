package com.taldarix.nightfront.ui.sky

import com.taldarix.nightfront.skymap.GalleryEntry
import com.taldarix.nightfront.skymap.Outcome
import com.taldarix.nightfront.skymap.PlateSolver
import com.taldarix.nightfront.skymap.RemovedEntry
import kotlinx.coroutines.CoroutineScope

/** Commits the placement of [entry] with [solver]. Returns an
 *  [Outcome] rather than throwing: a thrown error becomes an
 *  [Outcome.Failure] carrying its message. */
internal suspend fun CoroutineScope.tryCommitPlacement(solver: PlateSolver, entry: GalleryEntry): Outcome<RemovedEntry> =
    runCatching { solver.commitPlacement(entry.id) }
        .getOrElse { e -> Outcome.Failure(e.message ?: e.toString()) }
