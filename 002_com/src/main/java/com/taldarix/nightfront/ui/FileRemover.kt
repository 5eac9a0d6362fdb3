package com.taldarix.nightfront.ui

import com.taldarix.nightfront.store.SharedStore2
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout

/**
 * Removes files in the background without holding up the caller, then
 * calls back.
 *
 * The file's path is first marked in [SharedStore2], then the file is
 * removed. The wait for the removal is bounded by a timeout.
 */
object FileRemover {

    /**
     * One background scope [scheduleRemoval] reuses. It is never cancelled.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /**
     * Marks and removes [file] on [fileDispatcher], waits for it at most
     * [timeoutMillis] milliseconds on [callbackDispatcher], then calls
     * [onDone] there.
     *
     * Defaults: the removal runs on the IO dispatcher, the wait and the
     * callback on the main dispatcher, and the wait is 10 seconds.
     */
    fun scheduleRemoval(
        file: java.io.File,
        fileDispatcher: CoroutineContext = Dispatchers.IO,
        callbackDispatcher: CoroutineContext = Dispatchers.Main,
        timeoutMillis: Long = 10_000L,
        onDone: () -> Unit
    ) {
        // Everything runs in the shared scope, so a failure in one removal does not cancel other
        // removals.
        scope.launch(callbackDispatcher) {
            // The removal is started in the shared scope rather than as a child of this coroutine.
            // When the wait times out, only the wait is cancelled and the removal keeps running.
            val removalJob = scope.async(fileDispatcher) {
                val path = file.toPath()
                // The path is marked before the file is removed, so the mark stays in place even
                // if the removal then fails.
                SharedStore2.markSuperseded(path)
                FileActions.removeFile(file)
            }
            // If the wait runs past timeoutMillis, or the removal throws, this throws and onDone
            // is not called.
            withTimeout(timeoutMillis) {
                removalJob.await()
            }
            onDone()
        }
    }
}
