package com.taldarix.nightfront.ui

import java.io.File

/**
 * A file, files, folder or save-location request presented to the user. Each variant carries an optional title and an
 * optional starting directory; see [withStartDir].
 */
sealed interface FileRequest {
    /**
     * Every variant overrides title and startDir. The when in withStartDir covers each sealed
     * variant, so a new variant must add its own copy branch there.
     */
    val title: String?
    val startDir: File?

    /**
     * The same request with just its starting directory replaced.
     */
    fun withStartDir(startDir: File?): FileRequest = when (this) {
        is OpenFile -> copy(startDir = startDir)
        is OpenFiles -> copy(startDir = startDir)
        is SelectFolder -> copy(startDir = startDir)
        is SaveFile -> copy(startDir = startDir)
    }

    /**
     * The single-file open request; OpenFiles is its multi-select sibling.
     */
    data class OpenFile(
        override val title: String?,
        override val startDir: File?,
        /** Optional file type filter. */
        val filter: FileTypeFilter?,
    ) : FileRequest

    /** The multi-select sibling of [OpenFile]. */
    data class OpenFiles(
        override val title: String?,
        override val startDir: File?,
        /** Optional file type filter. */
        val filter: FileTypeFilter?,
    ) : FileRequest

    /**
     * Unlike the other variants, this one carries no file type filter.
     */
    data class SelectFolder(
        override val title: String?,
        override val startDir: File?,
    ) : FileRequest

    /** A save destination request. */
    data class SaveFile(
        override val title: String?,
        override val startDir: File?,
        /** The suggested file name. */
        val suggestedName: String,
        /** Optional file type filter. */
        val filter: FileTypeFilter?,
    ) : FileRequest
}
