package com.taldarix.nightfront.mosaic

import java.io.File

/**
 * Raised when [file] changed on disk since the tab last loaded or saved it, so the save does not
 * overwrite it.
 */
internal class FileChangedOnDiskException(
    val file: File,
) : Exception(
        "${file.name} changed on disk since this tab last loaded or saved it " +
            "(the NINA plugin, the CLI or another machine wrote it), so it was not overwritten.",
    )
