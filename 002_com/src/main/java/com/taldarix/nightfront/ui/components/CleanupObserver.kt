package com.taldarix.nightfront.ui.components

import androidx.compose.runtime.DisposableEffectResult

/** Closes [decodeWorker] when the effect is disposed. */
internal class CleanupObserver(private val decodeWorker: BlinkDecodeWorker) : DisposableEffectResult {

    /**
     * Runs when the effect leaves composition or its keys change.
     */
    override fun dispose() {
        decodeWorker.close()
    }
}
