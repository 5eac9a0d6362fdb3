/*
 * Points user.home at a temporary directory so AppPreferencesStore starts from an empty
 * preferences file. The test then checks how AppSettingsStore maps its flag, text and timestamp
 * onto the stored preferences. The finally block restores user.home for other tests.
 */
package com.taldarix.nightfront.ui

import com.taldarix.nightfront.app.AppPreferencesStore
import java.nio.file.Files
import java.time.Instant
import kotlin.test.Test
import kotlin.test.assertEquals

class SettingsStoreTest {
    @Test
    fun `the update settings are kept in the app preferences, and only a stored false turns checks off`() {
        val home = System.getProperty("user.home")
        System.setProperty("user.home", Files.createTempDirectory("home").toString())
        try {
            val store = SettingsStore.AppSettingsStore
            // With nothing stored, the flag reads true.
            assertEquals(true, store.isFlagSet)
            store.setFlag(false)
            assertEquals(false to false, store.isFlagSet to AppPreferencesStore.load().checkForUpdates)
            store.setFlag(true)
            // Turning checks back on clears the stored value to null instead of storing true.
            assertEquals(true to null, store.isFlagSet to AppPreferencesStore.load().checkForUpdates)
            store.setText("2.1.0")
            store.setTimestamp(Instant.parse("2026-01-02T03:04:05Z"))
            assertEquals("2.1.0", store.text)
            assertEquals("2026-01-02T03:04:05Z", AppPreferencesStore.load().lastUpdateCheckUtc)
            // Blank text clears the skipped version.
            store.setText(" ")
            assertEquals(null, AppPreferencesStore.load().skippedUpdateVersion)
        } finally {
            System.setProperty("user.home", home)
        }
    }
}
