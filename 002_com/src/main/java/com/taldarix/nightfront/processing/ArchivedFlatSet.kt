package com.taldarix.nightfront.processing

import java.nio.file.Path
import java.time.LocalDate
import kotlin.io.path.name

/**
 * One parked folder of flat frames, with its observing night (when known),
 * file count, byte total and kind.
 */
data class ArchivedFlatSet(
    val folder: Path,
    val observingNight: LocalDate?,
    val fileCount: Int,
    val bytes: Long,
    val kind: FrameKind,
) {
    /** The folder's name in display form. */
    val folderName: String get() = FrameArchive.displayName(folder.name)
}
