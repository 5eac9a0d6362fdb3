package com.taldarix.nightfront.ui

import java.awt.Window
import java.io.File

interface FileSource {
    /**
     * The result is nullable, so callers must handle null separately from an empty list.
     */
    fun listFiles(request: FileRequest, parentWindow: Window): List<File>?
}
