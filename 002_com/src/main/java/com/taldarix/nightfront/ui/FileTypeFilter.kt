package com.taldarix.nightfront.ui

/**
 * A set of file extensions shown as one file-type option in a file dialog.
 *
 * An empty [extensions] set means "no filter": every file is shown.
 */
data class FileTypeFilter(
    val description: String,
    val extensions: Set<String>,
) {
    /**
     * Repeated extensions collapse into one set entry, e.g. ("Images", "png", "png") keeps only
     * png.
     */
    constructor(description: String, vararg extensions: String) : this(description, extensions.toSet())
}
