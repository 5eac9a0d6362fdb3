package com.taldarix.nightfront.processing

/**
 * Declaration order fixes the ordinal values and compareTo results.
 */
enum class FileLocation {
    /**
     * File resides in the library tree.
     */
    LIBRARY,

    /**
     * File resides inside a project's local folder.
     */
    PROJECT_LOCAL,

    /**
     * File lives outside the library tree.
     */
    EXTERNAL,

    /**
     * File is a copy made for a project.
     */
    PROJECT_COPY
}
