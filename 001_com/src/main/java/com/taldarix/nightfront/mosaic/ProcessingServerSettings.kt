package com.taldarix.nightfront.mosaic

import com.taldarix.nightfront.processing.ProcessingRunDirs
import com.taldarix.nightfront.ui.ProcessingGate
import com.taldarix.nightfront.ui.ProcessingSettingsStore

/**
 * Builds the server settings from the [ProcessingSettingsStore] and [ProcessingRunDirs] state.
 */
internal fun processingServerSettings(): com.taldarix.nightfront.remote.server.ServerSettings {
    // A configured primary root takes precedence, and ProcessingRunDirs' default is used only when
    // none is set.
    val defaultRunDir = ProcessingSettingsStore.getWorkingFolderPath() ?: ProcessingRunDirs.defaultRunsRoot()
    val pixInsightDir = ProcessingSettingsStore.getPixInsightExePath()
    val sirilDir = ProcessingSettingsStore.getSirilExePath()
    val stackingDir = ProcessingSettingsStore.getDataFolderPath()
    // Normalising before distinct() makes equivalent spellings of one directory collapse, keeping
    // its first position, so the run directory stays first and the fallback is listed once.
    val roots =
        (listOf(defaultRunDir) + ProcessingSettingsStore.getSearchFolders() + listOf(ProcessingRunDirs.defaultRunsRoot()))
            .map { it.toAbsolutePath().normalize() }
            .distinct()
    return com.taldarix.nightfront.remote.server.ServerSettings(
        pixInsightDir,
        sirilDir,
        stackingDir,
        defaultRunDir,
        roots,
    )
}

/**
 * Passes the builder function itself, not a built settings value. Jobs run one at a time under
 * [ProcessingGate], as every other processing operation does.
 */
internal fun serverSettingsStore(): com.taldarix.nightfront.remote.server.RemoteServer = com.taldarix.nightfront.remote.server.RemoteServer(
    ::processingServerSettings,
    ProcessingGate,
)
