package com.taldarix.nightfront.mosaic

import java.awt.Window
import java.io.File

import javax.swing.JFileChooser

/**
 * The program's file chooser. Each call shows a chooser modally over [window] and returns
 * whatever the user picked, empty when they cancelled.
 */
object FileDialogPicker : FileChooser2 {
    override fun chooseFiles(
        request: FileDialogRequest,
        window: Window?,
    ): List<File> {
        val chooser: JFileChooser = FileDialogs.createChooser()
        FileDialogs.configureChooser(chooser, request)
        // Save requests get a save dialog. Every other request kind gets an open dialog.
        val approved: Boolean =
            if (request is FileDialogRequest.Save) {
                chooser.showSaveDialog(window) == JFileChooser.APPROVE_OPTION
            } else {
                chooser.showOpenDialog(window) == JFileChooser.APPROVE_OPTION
            }
        // Cancel, closing the dialog or a chooser error all give something other than
        // APPROVE_OPTION, so the result is empty.
        if (!approved) return emptyList()
        // Only OpenFiles reads the multi-selection. Other kinds return at most one file, and a
        // null selection gives an empty list.
        return if (request is FileDialogRequest.OpenFiles) {
            chooser.selectedFiles.toList()
        } else {
            listOfNotNull(chooser.selectedFile)
        }
    }
}
