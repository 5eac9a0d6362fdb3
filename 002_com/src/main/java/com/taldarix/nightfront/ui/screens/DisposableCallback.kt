package com.taldarix.nightfront.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import com.taldarix.nightfront.store.SharedStores

class DisposableCallback(private val onDispose: () -> Unit) : DisposableEffectResult {
    /**
     * Disposal removes onDispose as a SharedStores update listener; it does not call it.
     */
    override fun dispose() { SharedStores.removeUpdateListener(onDispose) }
}
