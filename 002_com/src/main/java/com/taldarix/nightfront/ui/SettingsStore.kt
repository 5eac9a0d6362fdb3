package com.taldarix.nightfront.ui

import com.taldarix.nightfront.app.AppPreferencesStore
import java.time.Instant

/**
 * The persistence seam under Settings: where the flag, its timestamp, and the text setting live
 * between launches.
 *
 * [AppSettingsStore] is the shipping implementation, backed by [AppPreferencesStore].
 */
interface SettingsStore {
    /** The flag; only an explicit false turns it off. */
    val isFlagSet: Boolean

    val text: String

    fun setFlag(value: Boolean)

    fun setTimestamp(value: Instant)

    /**
     * Null is passed straight to the preferences store, so that store decides what a cleared text
     * means.
     */
    fun setText(value: String?)

    /** The production store: app-wide preferences. */
    object AppSettingsStore : SettingsStore {
        // A flag that was never saved reads as on. Only a stored false turns it off.
        override val isFlagSet: Boolean get() = AppPreferencesStore.load().checkForUpdates != false
        override val text: String get() = AppPreferencesStore.load().skippedUpdateVersion.orEmpty()

        // Each setter writes to the preferences store at once; no batching or save step happens
        // here.
        override fun setFlag(value: Boolean) = AppPreferencesStore.setRemoteEnabled(value)
        override fun setTimestamp(value: Instant) = AppPreferencesStore.setLastSaved(value)
        override fun setText(value: String?) = AppPreferencesStore.setObserverText(value)
    }
}
