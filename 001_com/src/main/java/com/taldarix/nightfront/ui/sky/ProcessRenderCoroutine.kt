/*
 * Connects an off-main-thread label build to shared Compose state. The rendering, banner and retry
 * flags are updated with the outcome, and a successful transform is passed on as a placement
 * write.
 */
package com.taldarix.nightfront.ui.sky

import com.taldarix.nightfront.skymap.CardModifierSet
import com.taldarix.nightfront.skymap.EditDetailsInput
import com.taldarix.nightfront.skymap.GalleryEntry
import com.taldarix.nightfront.skymap.GalleryStore
import com.taldarix.nightfront.skymap.Readiness
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

// Renders the entry, then either shows the refusal in the banner or disarms the
// retry and stores the resulting transform as the placement through the shared
// gallery action runner.
internal class ProcessRenderCoroutine(
    private val entry: GalleryEntry,
    private val input: EditDetailsInput,
    private val modifiers: CardModifierSet,
    private val rendering: MutableState<Boolean>,
    private val banner: MutableState<String?>,
    private val retryArmed: MutableState<Boolean>,
    private val store: GalleryStore,
    private val placedEntry: GalleryEntry,
    private val scope: CoroutineScope,
    private val running: MutableState<Boolean>,
    private val actionError: MutableState<String?>,
    private val cache: SkyImageCache,
) {
    suspend fun run() {
        // The build runs on the IO dispatcher, and a failure returns as Refused instead of being
        // thrown. The state writes below run back in the caller's context.
        val readiness = RunRenderCoroutine(entry, input, modifiers).run()
        // The flag is cleared before branching, so rendering ends on both outcomes.
        rendering.value = false
        when (readiness) {
            is Readiness.Refused -> banner.value = readiness.reason
            is Readiness.Ready -> {
                // Only Ready disarms the retry; Refused leaves retryArmed as it was.
                retryArmed.value = false
                runGalleryAction(scope, running, actionError, cache, placedEntry) {
                    // The placement goes to placedEntry, not to the entry the label was built
                    // from.
                    store.setPlacement(placedEntry.id, readiness.transform)
                }
            }
        }
    }
}
