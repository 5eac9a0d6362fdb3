package com.taldarix.nightfront.mosaic

import com.taldarix.nightfront.processing.ProcessingRunDirs
import com.taldarix.nightfront.ui.ProcessingGate

/**
 * Builds the server settings from the [ProcessingPaths] and [ProcessingRunDirs] state.
 */
internal fun processingServerSettings(): com.taldarix.nightfront.remote.server.ServerSettings {
    // A configured primary root takes precedence, and ProcessingRunDirs' default is used only when
    // none is set.
    val defaultRunDir = ProcessingPaths.primaryRoot() ?: ProcessingRunDirs.defaultRunDir()
    val pixInsightDir = ProcessingPaths.pixInsightDir()
    val sirilDir = ProcessingPaths.sirilDir()
    val stackingDir = ProcessingPaths.stackingDir()
    // Normalising before distinct() makes equivalent spellings of one directory collapse, keeping
    // its first position, so the run directory stays first and the fallback is listed once.
    val roots =
        (listOf(defaultRunDir) + ProcessingPaths.rigRecordRoots() + listOf(ProcessingRunDirs.defaultRunDir()))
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
