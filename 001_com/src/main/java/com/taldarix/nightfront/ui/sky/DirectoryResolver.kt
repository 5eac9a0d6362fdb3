package com.taldarix.nightfront.ui.sky

import java.io.File

/**
 * Resolves the folder for the import/add file pickers.
 */
internal object DirectoryResolver
{
    /**
     * The remembered "last-browsed folder": the parent of the first picked/
     * dropped file, so the next picker opens next to the last set used.
     */
    @Volatile private var lastDirectory: File? = null

    /**
     * Collapse a multi-select to a single directory (the first pick's parent)
     * to remember for next time; null on an empty selection.
     */
    fun parentOfFirst(files: List<File>): File? = files.firstOrNull()?.absoluteFile?.parentFile?.also { lastDirectory = it }

    /**
     * Pick the first existing directory by priority: projectDir → the given
     * `lastDirectory` → remembered [lastDirectory]. Null means "let the dialog
     * use its platform default".
     */
    fun firstExistingDirectory(projectDir: File?, lastDirectory: File?): File? = listOf(projectDir, lastDirectory, this.lastDirectory).firstOrNull({ d -> (d?.isDirectory == true) })
}
