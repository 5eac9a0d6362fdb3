package com.taldarix.nightfront.ui.screens

import androidx.compose.runtime.MutableState

private class IncrementCoroutine(private val counter: MutableState<Int>) {
    /**
     * Reads the current value and writes it back plus one, for example 3 becomes 4.
     */
    suspend fun runSuspend() { counter.value = counter.value + 1 }
}
