/*
 * Supplies Swing file-chooser icons: directories get the look-and-feel directory icon, and
 * anything else, including a null file, gets the file icon.
 */
package com.taldarix.nightfront.mosaic

import java.awt.Component
import java.awt.Graphics
import java.io.File
import javax.swing.Icon
import javax.swing.UIManager
import javax.swing.filechooser.FileView

private object FileIconView : FileView() {
    /**
     * Paints nothing at 16×16, and is returned in place of a missing look-and-feel icon, so
     * getIcon never yields null.
     */
    private val BLANK_ICON: Icon = object : Icon {
        override fun paintIcon(c: Component?, g: Graphics?, x: Int, y: Int) = Unit

        override fun getIconWidth(): Int = 16

        override fun getIconHeight(): Int = 16
    }

    /** The look-and-feel icon for [key], or a blank one when it has none. */
    private fun iconOrBlank(key: String): Icon = UIManager.getIcon(key) ?: BLANK_ICON

    override fun getIcon(f: File?): Icon {
        return if (f?.isDirectory == true) {
            iconOrBlank("FileView.directoryIcon")
        } else {
            iconOrBlank("FileView.fileIcon")
        }
    }
}
