package com.taldarix.nightfront.ui.sky

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.taldarix.nightfront.astro.SettleRequest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.coroutines.CoroutineContext

/**
 * Settles a fast-changing input into a stable result after a quiet period.
 *
 * Behaviour:
 *  - The first submission becomes the result immediately.
 *  - Each new submission cancels any pending settle and restarts the quiet-period timer.
 *  - `isSettling` turns true when a value different from the current result is submitted;
 *    it flips false once the result is updated.
 *  - Submitting the same value again is a no-op.
 */
internal class DebouncedSettler(
    private val scope: CoroutineScope,
    private val delayMs: Long,
    private val settleContext: CoroutineContext
) {
    companion object

    var result by mutableStateOf<SettleRequest?>(null)
        private set

    var isSettling by mutableStateOf(false)
        private set

    private var job: Job? = null

    /**
     * This is volatile because the job reads it on settleContext, which may be another thread.
     */
    @Volatile
    private var lastRequest: SettleRequest? = null

    fun submit(request: SettleRequest) {
        // The check is against lastRequest, not result, so resubmitting the pending request does
        // not restart the timer.
        if (request == lastRequest) return
        lastRequest = request
        // The cancel comes before both early returns so that an older pending job cannot overwrite
        // a newer immediate result.
        job?.cancel()

        if (result == null) {
            // First result: show immediately, no loading state.
            result = request
            isSettling = false
            return
        }
        if (request == result) {
            // Already showing this result; nothing to settle.
            isSettling = false
            return
        }

        isSettling = true
        job = scope.launch(settleContext) {
            delay(delayMs)
            // Only apply the result if it is still the most-recent request.
            if (request == lastRequest) {
                result = request
                isSettling = false
            }
        }
    }

    fun cancel() {
        job?.cancel()
        job = null
        // Clearing lastRequest lets the same request be accepted again, and clearing result makes
        // the next submission apply immediately.
        lastRequest = null
        result = null
        isSettling = false
    }

}
