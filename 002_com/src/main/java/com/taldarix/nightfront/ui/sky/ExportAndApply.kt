package com.taldarix.nightfront.ui.sky

import kotlinx.coroutines.Dispatchers
import androidx.compose.runtime.MutableState
import com.taldarix.nightfront.skymap.EditDetailsInput
import com.taldarix.nightfront.skymap.EntryFormMapper
import com.taldarix.nightfront.skymap.GalleryEntry
import com.taldarix.nightfront.skymap.GalleryStore
import com.taldarix.nightfront.skymap.ObjectResolver
import com.taldarix.nightfront.skymap.PlateSolver
import com.taldarix.nightfront.skymap.PostSystem
import com.taldarix.nightfront.skymap.PreviewState
import com.taldarix.nightfront.skymap.Outcome
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Builds the preview for [entry] and stops the spinner. A refused
 *  preview shows its reason; a ready one hides the form and starts a
 *  gallery load for [current] that applies the preview. */
internal suspend fun exportAndApply(
    entry: GalleryEntry,
    form: EditDetailsInput,
    postSystems: List<PostSystem>,
    resolver: ObjectResolver,
    running: MutableState<Boolean>,
    errorText: MutableState<String>,
    visible: MutableState<Boolean>,
    store: GalleryStore,
    solver: PlateSolver,
    current: GalleryEntry,
    scope: CoroutineScope,
    loadingFlag: MutableState<Boolean>,
    loadingText: MutableState<String>,
    cache: SkyImageCache,
) {
    val preview = withContext(Dispatchers.IO) { buildPreviewState(entry, form, postSystems, resolver) }
    // The spinner stops before branching, so it stops for a refused preview too; buildPreviewState
    // turns thrown errors into Refused.
    running.value = false
    when (preview) {
        is PreviewState.Refused -> errorText.value = preview.reason
        is PreviewState.Ready -> {
            // The form is hidden only for a ready preview; a refused one leaves it open with its
            // reason shown.
            visible.value = false
            // The load runs for current, not entry, and applies the preview under current.id.
            startGalleryLoad(
                scope, loadingFlag, loadingText,
                cache, current,
            ) { EntryFormMapper.saveEntry(store, solver, current.id, preview) }
        }
    }
}

/** Runs the gallery write [action] off the UI thread with [running] on; a failure (or a throw) is shown in [errorText].
 *  Either way [entry]'s images are asked for again, since what they show may have changed. */
internal fun startGalleryLoad(
    scope: CoroutineScope,
    running: MutableState<Boolean>,
    errorText: MutableState<String>,
    cache: SkyImageCache,
    entry: GalleryEntry,
    action: () -> Outcome<*>,
): Job = scope.launch {
    running.value = true
    val outcome = withContext(Dispatchers.IO) { runCatching(action).getOrElse { Outcome.Failure(it.message ?: it.toString()) } }
    running.value = false
    if (outcome is Outcome.Failure) errorText.value = GalleryText.notDoneMessage(outcome.reason)
    cache.invalidate(entry.id)
}
