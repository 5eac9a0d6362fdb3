package com.taldarix.nightfront.ui

import java.awt.Component
import java.awt.Graphics
import java.io.File
import javax.swing.Icon
import javax.swing.UIManager
import javax.swing.filechooser.FileView

/**
 * File view that takes the directory and file icons from [UIManager] and
 * falls back to a blank 16×16 icon when a key has no icon.
 */
object FolderFileView : FileView() {
    /**
     * This icon paints nothing, but it still reserves a 16×16 slot when the look and feel has no
     * icon for a key.
     */
    private val blankIcon: Icon = object : Icon {
        override fun paintIcon(c: Component?, g: Graphics?, x: Int, y: Int) {}
        override fun getIconWidth(): Int = 16
        override fun getIconHeight(): Int = 16
    }

    private fun iconFor(key: String): Icon = UIManager.getIcon(key) ?: blankIcon

    /**
     * A null file or any path that is not a directory gets the file icon, so this never returns
     * null.
     */
    override fun getIcon(file: File?): Icon? =
        if (file != null && file.isDirectory) iconFor("FileView.directoryIcon")
        else iconFor("FileView.fileIcon")
}
