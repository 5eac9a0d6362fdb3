package com.taldarix.nightfront.ui.sky

import com.taldarix.nightfront.app.AppPreferencesStore
import com.taldarix.nightfront.skymap.AddedSkySurvey
import com.taldarix.nightfront.skymap.SkyImageryPreferences

/**
 * The app preferences the sky view reads and writes.
 */
interface SkyImageryStore {
    val preferences: SkyImageryPreferences

    fun setSurveyEnabled(name: String, enabled: Boolean)

    fun removeSurvey(name: String?)

    fun addSurvey(name: String, added: AddedSkySurvey?)

    val activeSurvey: String
    fun selectSurvey(name: String?)

    /** The store backed by the app's own preferences. */
    object AppSkyImageryStore : SkyImageryStore {
        // Every read calls load() again, so repeated reads within one pass each load the
        // preferences anew.
        override val preferences: SkyImageryPreferences
            get() = AppPreferencesStore.instance.load().skyImagery

        override fun setSurveyEnabled(name: String, enabled: Boolean) =
            AppPreferencesStore.instance.setSkySurveyEnabled(name, enabled)

        override fun removeSurvey(name: String?) =
            AppPreferencesStore.instance.setSkySurveyName(name)

        override fun addSurvey(name: String, added: AddedSkySurvey?) =
            AppPreferencesStore.instance.setSkySurvey(name, added)

        // Loads the whole preferences on every read, just like preferences, to return this one
        // value.
        override val activeSurvey: String
            get() = AppPreferencesStore.instance.load().activeSurvey

        override fun selectSurvey(name: String?) =
            AppPreferencesStore.instance.setMount(name)
    }
}
