package com.taldarix.nightfront.ui

import com.taldarix.nightfront.app.AppPreferencesStore

/** Reads the AAVSO observer code from the app settings, again for every report write. */
object ObserverLookup {
    sealed interface Outcome {
        data class Known(val code: String) : Outcome
        data object Missing : Outcome
        data class Unreadable(val reason: String) : Outcome
    }

    fun load(): Outcome = try {
        AppPreferencesStore.load().aavsoObserverCode?.takeIf { it.isNotBlank() }?.let { Outcome.Known(it) } ?: Outcome.Missing
    } catch (e: Exception) {
        Outcome.Unreadable(e.message ?: e::class.simpleName ?: "unknown error")
    }
}
