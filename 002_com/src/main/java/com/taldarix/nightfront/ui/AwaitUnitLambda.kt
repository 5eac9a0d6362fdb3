/*
 * Suspends the caller until the deferred finishes, discarding its Unit result.
 */
package com.taldarix.nightfront.ui

import kotlinx.coroutines.Deferred

internal suspend fun awaitUnit(deferred: Deferred<Unit>) {
  deferred.await()
}
