package com.taldarix.nightfront.move

import java.io.File
import java.nio.file.Path
import java.time.Instant

/** One export request, captured as a value. */
data class ExportRequest(
    val target: Path,
    val appVersion: String,
    val host: String,
    val includeSecrets: Boolean = false,
    val includeGallery: Boolean = true,
    val includeConfigs: Boolean = true,
    val configs: List<Path> = emptyList(),
    val home: Path = MoveBundler.configDir(),
    val os: String = MoveSupport.osFamily(),
    val separator: String = File.separator,
    /** Root path → display name. */
    val displayNames: Map<String, String> = emptyMap(),
    val notes: List<String> = emptyList(),
    val now: Instant = Instant.now(),
    val cancelled: () -> Boolean = { false },
    val walker: TreeScanner = TreeScanner(MoveBundler::walkTree),
)
