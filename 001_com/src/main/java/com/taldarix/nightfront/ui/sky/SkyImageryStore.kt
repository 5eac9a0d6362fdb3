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

    /** The NINA sky cache folder the user set, or blank for none. */
    val ninaCacheDir: String

    /** The store backed by the app's own preferences. */
    object AppSkyImageryStore : SkyImageryStore {
        // Every read calls load() again, so repeated reads within one pass each load the
        // preferences anew.
        override val preferences: SkyImageryPreferences
            get() = AppPreferencesStore.load().skyImagery ?: SkyImageryPreferences()

        override fun setSurveyEnabled(name: String, enabled: Boolean) =
            AppPreferencesStore.setSkySurveyEnabled(name, enabled)

        // A removed survey drops its added entry; a null name has none to drop.
        override fun removeSurvey(name: String?) {
            if (name != null) AppPreferencesStore.setSkySurvey(name, null)
        }

        override fun addSurvey(name: String, added: AddedSkySurvey?) =
            AppPreferencesStore.setSkySurvey(name, added)

        // Loads the whole preferences on every read, just like preferences, to return this one
        // value.
        override val activeSurvey: String
            get() = AppPreferencesStore.load().skyImagery?.shown.orEmpty()

        override fun selectSurvey(name: String?) =
            AppPreferencesStore.setSkySurveyName(name)

        override val ninaCacheDir: String
            get() = AppPreferencesStore.load().ninaSkyCacheDir.orEmpty()
    }
}
