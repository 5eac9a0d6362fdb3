package com.taldarix.nightfront.ui

import java.io.File

/**
 * Thrown when [file] changed on disk since this tab loaded or saved it, so it was not overwritten.
 */
class FileChangedException(val file: File) : Exception(
    "${file.name} changed on disk since this tab loaded or saved it, so it was not overwritten."
)
