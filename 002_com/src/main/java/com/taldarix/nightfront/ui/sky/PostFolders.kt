package com.taldarix.nightfront.ui.sky

import java.io.File

/**
 * Where the post-files sheet's pickers open by default; it
 * remembers the last folder used within the session, in memory only.
 */
internal object PostFolders {
    /** The last-used folder across post flows; not persisted. */
    @Volatile
    private var lastFolder: File? = null

    /**
     * Remember the folder the first picked file lives in and return it;
     * null when nothing was picked.
     */
    fun rememberFolderOf(files: List<File>): File? {
        // Only the first file's folder is remembered. absoluteFile gives a bare relative name such
        // as "a.fits" a parent; parentFile alone would return null for it.
        val folder = files.firstOrNull()?.absoluteFile?.parentFile ?: return null
        return folder.also { lastFolder = it }
    }

    /**
     * The open folder for one kind of pick: the first existing directory
     * among the book's folder, the project folder and the last-used
     * folder, else null for the platform default.
     */
    fun firstDirectory(bookFolder: File?, projectFolder: File?): File? =
        listOf(bookFolder, projectFolder, lastFolder).firstOrNull { it?.isDirectory == true }
}
