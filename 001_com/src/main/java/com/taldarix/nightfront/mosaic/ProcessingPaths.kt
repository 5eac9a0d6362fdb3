package com.taldarix.nightfront.mosaic

import com.taldarix.nightfront.app.AppPreferencesStore
import java.nio.file.Path

/** The processing folders and tools set in this computer's preferences; null where one is not set. */
object ProcessingPaths {
    /** The working folder for runs. */
    fun primaryRoot(): Path? = path(AppPreferencesStore.load().workingRootPath)

    fun pixInsightDir(): Path? = path(AppPreferencesStore.load().pixinsightExePath)

    fun sirilDir(): Path? = path(AppPreferencesStore.load().sirilExePath)

    /** The Projects root: one folder per imaging system with its projects and masters. */
    fun stackingDir(): Path? = path(AppPreferencesStore.load().projectsRootPath)

    /** Every working folder this computer has used, where run records may stand. */
    fun rigRecordRoots(): List<Path> = AppPreferencesStore.load().workingRootHistory.mapNotNull(::path)

    private fun path(text: String?): Path? = text?.takeIf { it.isNotBlank() }?.let { Path.of(it) }
}
