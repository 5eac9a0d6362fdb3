/*
 * Maps a frame file's path to a FrameType by its extension, ignoring case; fromPath accepts more
 * spellings than the extension property holds.
 */
package com.taldarix.nightfront.processing

import java.nio.file.Path
import java.util.Locale

/** Frame file formats, recognised by their file extension. */
enum class FrameType(val extension: String) {
    XISF("xisf"),
    FITS("fit");

    companion object {
        /**
         * A path with no file name or no dot gives null.
         */
        fun fromPath(path: Path): FrameType? = when (path.fileName?.toString()
            ?.substringAfterLast('.', "")
            ?.lowercase(Locale.ROOT)) {
            "fit", "fts", "fits" -> FITS
            "xisf" -> XISF
            else -> null
        }
    }
}
