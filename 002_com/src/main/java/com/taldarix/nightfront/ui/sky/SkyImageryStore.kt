/*
 * Gives the sky view one interface for reading and changing the persisted sky imagery settings;
 * AppSettingsStore implements it as a stateless object that forwards each call to
 * AppPreferencesStore.
 */
package com.taldarix.nightfront.ui.sky

import com.taldarix.nightfront.app.AppPreferencesStore
import com.taldarix.nightfront.skymap.AddedSkySurvey
import com.taldarix.nightfront.skymap.SkyImageryPreferences

/**
 * Reads and writes the persisted sky imagery settings; [AppSettingsStore] keeps them in the app preferences.
 */
internal interface SkyImageryStore {
    fun getPreferences(): SkyImageryPreferences
    fun select(name: String?)
    fun setEnabled(name: String, enabled: Boolean)
    fun addSurvey(name: String, survey: AddedSkySurvey?)
    fun getActiveSurvey(): String
    fun removeSurvey(name: String?)

    object AppSettingsStore : SkyImageryStore {
        // Calls load() anew on every call and keeps nothing itself, so callers should not expect a
        // cached snapshot.
        override fun getPreferences(): SkyImageryPreferences = AppPreferencesStore.load().skyImagery
        // A null name is passed through unchanged to setSkyImageryName.
        override fun select(name: String?) = AppPreferencesStore.setSkyImageryName(name)
        override fun setEnabled(name: String, enabled: Boolean) = AppPreferencesStore.setSkySurveyEnabled(name, enabled)
        override fun addSurvey(name: String, survey: AddedSkySurvey?) = AppPreferencesStore.addSkySurvey(name, survey)
        // Like getPreferences, this reloads the preferences rather than reading a stored copy.
        override fun getActiveSurvey(): String = AppPreferencesStore.load().activeSkySurvey
        override fun removeSurvey(name: String?) = AppPreferencesStore.setFocuserName(name)
    }
}
