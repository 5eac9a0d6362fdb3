package com.taldarix.nightfront.ui

import com.taldarix.nightfront.app.AppPreferencesStore
import java.io.File

/**
 * Persists the most recently used output path via [AppPreferencesStore].
 */
object RecentDirectoryStore : FileHolder {

    override fun read(): File? =
        AppPreferencesStore.load().lastOutputPath?.takeIf { it.isNotBlank() }?.let { File(it) }

    override fun write(file: File) {
        AppPreferencesStore.setLastOutputFile(file)
    }
}
