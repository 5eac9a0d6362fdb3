/*
 * Builds processing ServerSettings from the stored processing settings and system id holder, and
 * binds a JobManager to them with ProcessingGate as runner; JobManager gets the function itself,
 * so each stateProvider call rebuilds the settings.
 */
package com.taldarix.nightfront.ui

import com.taldarix.nightfront.app.AppPreferencesStore
import com.taldarix.nightfront.processing.ProcessingRunDirs
import com.taldarix.nightfront.remote.addresses.JobManager
import com.taldarix.nightfront.remote.addresses.ServerSettings

/** The server settings built from the local client's processing settings. */
fun processingServerSettings(): ServerSettings {
    // An unset working folder (null) falls back to the default runs root.
    val workingRoot = ProcessingSettingsStore.getWorkingFolderPath() ?: ProcessingRunDirs.defaultRunsRoot()
    val pixInsightExe = ProcessingSettingsStore.getPixInsightExePath()
    val sirilExe = ProcessingSettingsStore.getSirilExePath()
    val projectsRoot = ProcessingSettingsStore.getDataFolderPath()
    // Absolute, normalized paths let distinct merge duplicates: with no working folder set, both
    // ends equal the default runs root and stay one entry.
    val allowedRoots = (listOf(workingRoot) + ProcessingSettingsStore.getSearchFolders() +
        listOf(ProcessingRunDirs.defaultRunsRoot()))
        .map { it.toAbsolutePath().normalize() }
        .distinct()
    val systemHolder = AppPreferencesStore.getSystemIdHolder()
    return ServerSettings(
        pixInsightExe = pixInsightExe,
        sirilExe = sirilExe,
        projectsRoot = projectsRoot,
        workingRoot = workingRoot,
        recordRoots = allowedRoots,
        vizierMemory = systemHolder,
    )
}

/** A [JobManager] bound to [processingServerSettings] and [ProcessingGate]. */
fun processingServerConfig(): JobManager =
    JobManager(
        stateProvider = ::processingServerSettings,
        runner = ProcessingGate,
    )
