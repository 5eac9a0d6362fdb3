package com.taldarix.nightfront.ui

import java.awt.Window
import java.io.File
import javax.swing.JFileChooser

/**
 * The native desktop file dialog: a blocking [JFileChooser] shown for a
 * [FileRequest], returning the chosen files or an empty list when cancelled.
 */
object NativeFileDialog : FileSource {

    override fun listFiles(request: FileRequest, parent: Window?): List<File> {
        val chooser = createChooser()
        configureChooser(chooser, request)
        // Only SaveFile gets a save dialog; every other request opens files.
        val answer = if (request is FileRequest.SaveFile) {
            chooser.showSaveDialog(parent)
        } else {
            chooser.showOpenDialog(parent)
        }
        // Cancel and error both end here, so callers cannot tell them apart.
        if (answer != JFileChooser.APPROVE_OPTION) return emptyList()
        // Only OpenFiles reads the multi-selection; a null single selection becomes an empty list.
        return when (request) {
            is FileRequest.OpenFiles -> chooser.selectedFiles.toList()
            else -> listOfNotNull(chooser.selectedFile)
        }
    }
}
