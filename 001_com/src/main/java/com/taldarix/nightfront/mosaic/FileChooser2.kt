package com.taldarix.nightfront.mosaic

import java.awt.Window
import java.io.File

/**
 * Shows a file/folder dialog for a [FileDialogRequest].
 */
fun interface FileChooser2 {
    /**
     * @param owner the window to parent the dialog to, or `null`.
     * @return chosen file(s).
     */
    fun chooseFiles(request: FileDialogRequest, owner: Window?): List<File>
}
