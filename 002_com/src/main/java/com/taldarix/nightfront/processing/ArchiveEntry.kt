package com.taldarix.nightfront.processing

import java.nio.file.Path
import java.time.LocalDate

/** An archived session folder of a project: its night (null when undated), its files and their bytes, and its kind. */
data class ArchiveEntry(
    val folder: Path,
    val observingNight: LocalDate?,
    val frameCount: Int,
    val totalBytes: Long,
    val kind: FrameKind,
)
