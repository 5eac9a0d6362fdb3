package com.taldarix.nightfront.ui

import java.awt.Window
import java.io.File

interface FileSource {
    /** The chosen files; an empty list when the dialog is cancelled. */
    fun listFiles(request: FileRequest, parent: Window?): List<File>
}
