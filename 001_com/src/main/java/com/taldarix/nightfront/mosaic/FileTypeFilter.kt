package com.taldarix.nightfront.mosaic

/**
 * A single choice shown by the file chooser, e.g. `FileTypeFilter("Configuration files", "json")`.
 * An empty [extensions] set means "all files".
 */
data class FileTypeFilter(val description: String, val extensions: Set<String>) {
    /**
     * Repeated extensions collapse into one, since they are stored as a set.
     */
    constructor(description: String, vararg extensions: String) : this(description, extensions.toSet())
}
