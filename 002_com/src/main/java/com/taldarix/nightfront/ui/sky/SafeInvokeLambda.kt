package com.taldarix.nightfront.ui.sky

import com.taldarix.nightfront.skymap.Outcome
import kotlinx.coroutines.CoroutineScope

/**
 * Runs [block] and hands back its outcome; anything it throws becomes an
 * [Outcome.Failure] carrying the error's message, or the error itself when
 * it has none.
 */
internal class SafeInvokeLambda(private val block: () -> Outcome<*>) {
    suspend fun invokeWith(scope: CoroutineScope): Outcome<*> {
        return try {
            block()
        } catch (e: Throwable) {
            // A null message falls back to toString(), so the failure text is never null; Errors
            // are caught too.
            Outcome.Failure(e.message ?: e.toString())
        }
    }
}
