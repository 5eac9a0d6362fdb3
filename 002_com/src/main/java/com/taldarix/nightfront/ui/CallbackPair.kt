/*
 * Pairs an update listener with a store listener so that disposing the effect result detaches both
 * from SharedStores.
 */
package com.taldarix.nightfront.ui

import androidx.compose.runtime.DisposableEffectResult
import com.taldarix.nightfront.store.SharedStores

/** Removes both listeners from [SharedStores] when disposed. */
class CallbackPair(private val onUpdate: () -> Unit, private val onStoreChange: (Any?) -> Unit) : DisposableEffectResult {
    /**
     * Compose calls this when the effect leaves composition or its keys change.
     */
    override fun dispose() {
        SharedStores.removeUpdateListener(onUpdate)
        SharedStores.removeStoreListener(onStoreChange)
    }
}
