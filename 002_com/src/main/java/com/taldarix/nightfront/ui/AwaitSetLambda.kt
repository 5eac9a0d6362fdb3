/*
 * Suspends until the deferred string set is ready, then returns that set.
 */
package com.taldarix.nightfront.ui

import kotlinx.coroutines.Deferred

internal suspend fun awaitSet(deferred: Deferred<Set<String>>): Set<String> = deferred.await()
