package com.taldarix.nightfront.processing

import java.nio.file.Path

/**
 * [source] matched an existing file by size and SHA-256. [existing] is that
 * file's already-imported location.
 */
data class AlreadyImported(
    override val source: Path,
    val existing: Path,
    private val sizeBytes: Long,
    private val sha256: String,
) : ImportResult
