package com.taldarix.nightfront.ui

import com.taldarix.nightfront.app.AppPreferencesStore
import java.io.File

/**
 * Persists the folder of the last file dialog via [AppPreferencesStore].
 */
object RecentDirectoryStore : FileHolder {

    override var file: File?
        get() = AppPreferencesStore.load().lastDialogDir?.takeIf { it.isNotBlank() }?.let { File(it) }
        set(value) {
            value?.let(AppPreferencesStore::setImportFolder)
        }
}
