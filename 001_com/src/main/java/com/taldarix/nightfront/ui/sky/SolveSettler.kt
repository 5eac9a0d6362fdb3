package com.taldarix.nightfront.ui.sky

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.taldarix.nightfront.astro.SkyPoint
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Settling for Sky Map solve requests: holds the current selection until a
 * new one has stayed unchanged for [delayMs].
 *
 * Main-thread confined (Compose state + the owned coroutine Job).
 */
class SolveSettler(
    private val scope: CoroutineScope,
    private val delayMs: Long,
    /** Where the quiet-period timer runs. */
    private val settleContext: CoroutineContext,
) {
    var pendingSelection: SkyPoint? by mutableStateOf(null)
        private set

    var isSettling: Boolean by mutableStateOf(false)
        private set

    /** The last selection submitted, even while it is still settling. */
    @Volatile
    private var lastSelection: SkyPoint? = null
    private var settleJob: Job? = null

    /** The first selection is taken at once; a later one becomes
     *  [pendingSelection] only after [delayMs] without another change. */
    fun submit(selection: SkyPoint) {
        // Resubmitting the latest selection returns early, so a running timer is not restarted.
        if (selection == lastSelection) return
        lastSelection = selection

        // Any earlier timer is dropped before every branch, including the return to the pending
        // view.
        settleJob?.cancel()
        // Nothing has been taken yet, so the first selection becomes pending at once with no wait.
        if (pendingSelection == null) {
            pendingSelection = selection
            isSettling = false
            return
        }
        // Back at the proven view: nothing to announce or wait for.
        if (selection == pendingSelection) {
            isSettling = false
            return
        }
        isSettling = true

        settleJob = scope.launch(settleContext) {
            delay(delayMs)
            // This skips the update if a newer selection arrived or cancel ran after the delay
            // finished. lastSelection is @Volatile because settleContext may be another thread.
            if (lastSelection == selection) {
                pendingSelection = selection
                isSettling = false
            }
        }
    }

    /** Cancel any settling and clear the selection. */
    fun cancel() {
        settleJob?.cancel()
        settleJob = null
        // Clearing this lets the next submit, even of the same point, be taken at once as a first
        // selection.
        lastSelection = null
        pendingSelection = null
        isSettling = false
    }

    companion object
}
