package com.taldarix.nightfront.ui

import com.taldarix.nightfront.app.AppPreferencesStore
import java.io.File

/**
 * Persists the most recently used output path via [AppPreferencesStore].
 */
object RecentDirectoryStore : FileHolder {

    override var file: File?
        get() = AppPreferencesStore.load().lastExportDir?.takeIf { it.isNotBlank() }?.let { File(it) }
        set(value) {
            value?.let(AppPreferencesStore::setOutputFolder)
        }
}
