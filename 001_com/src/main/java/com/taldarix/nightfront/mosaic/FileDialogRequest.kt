/*
 * Closed set of dialog kinds (open several files, open one file, pick a folder, or save), each
 * with an optional title and start directory.
 */
package com.taldarix.nightfront.mosaic

import java.io.File

sealed interface FileDialogRequest {
    val title: String?
    val startDir: File?
    data class OpenFiles(override val title: String?, override val startDir: File?, val filter: FileTypeFilter?) : FileDialogRequest
    data class OpenFile(override val title: String?, override val startDir: File?, val filter: FileTypeFilter?) : FileDialogRequest
    data class Folder(override val title: String?, override val startDir: File?) : FileDialogRequest
    /**
     * Only Save carries a non-null suggested name, and only Folder has no type filter.
     */
    data class Save(override val title: String?, override val startDir: File?, val suggestedName: String, val filter: FileTypeFilter?) : FileDialogRequest
}
