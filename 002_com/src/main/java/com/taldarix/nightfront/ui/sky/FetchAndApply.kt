package com.taldarix.nightfront.ui.sky

import kotlinx.coroutines.Dispatchers
import androidx.compose.runtime.MutableState
import com.taldarix.nightfront.skymap.GalleryEntry
import com.taldarix.nightfront.skymap.Outcome
import com.taldarix.nightfront.skymap.PlateSolver
import kotlinx.coroutines.withContext

/** Commits [entry] through [tryCommitPlacement] and stops the spinner.
 *  On failure the error text is shown and the entry is invalidated in
 *  [cache]; otherwise the selection is cleared if it pointed at
 *  [entry], and the entry is forgotten by [cache]. */
internal suspend fun fetchAndApply(
    cache: SkyImageCache,
    entry: GalleryEntry,
    framing: FramingState,
    solver: PlateSolver,
    running: MutableState<Boolean>,
    errorText: MutableState<String>,
) {
    val outcome = withContext(Dispatchers.IO) { tryCommitPlacement(solver, entry) }
    // The spinner stops on both outcomes, because tryCommitPlacement turns thrown errors into a
    // Failure instead of throwing.
    running.value = false
    if (outcome is Outcome.Failure) {
        errorText.value = GalleryText.notDoneMessage(outcome.reason)
        cache.invalidate(entry.id)
    } else {
        // The selection is cleared only when it names this entry, so a selection of another entry
        // is kept.
        if (framing.selectedName == entry.id) framing.selectedName = null
        cache.forget(entry.id)
    }
}
