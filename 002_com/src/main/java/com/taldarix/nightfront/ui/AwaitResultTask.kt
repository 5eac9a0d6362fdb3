/*
 * Suspends until the deferred completes, then returns its LimitDecision or rethrows the exception
 * it failed with.
 */
package com.taldarix.nightfront.ui

import com.taldarix.nightfront.processing.LimitDecision
import kotlinx.coroutines.Deferred

/** Awaits [deferred]'s result. */
class AwaitResultTask(
  private val deferred: Deferred<LimitDecision>,
) {
  suspend fun runSuspend(): LimitDecision = deferred.await()
}
