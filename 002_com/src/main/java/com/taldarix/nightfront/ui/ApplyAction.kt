/*
 * Holds one store key from construction so a coroutine caller can later ask SharedStores to open
 * all stores for it.
 */
package com.taldarix.nightfront.ui

import com.taldarix.nightfront.store.SharedStores
import com.taldarix.nightfront.store.StoreKey
import kotlinx.coroutines.CoroutineScope

/** Calls [SharedStores.openAllStores] for [key] from a coroutine. */
class ApplyAction(private val key: StoreKey) {
    suspend fun runSuspend(scope: CoroutineScope) {
        SharedStores.openAllStores(key)
    }
}
