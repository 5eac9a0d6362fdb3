package com.taldarix.nightfront.ui

/**
 * Paths of the AperturePhotometry folder convention.
 */
object PhotometryPaths {
    /**
     * The `ap` folder under the transit's photometry folder, joined with [sep].
     */
    fun apFolderPath(sep: String): String = "photometry${sep}ap$sep"
}
