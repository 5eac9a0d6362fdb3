package com.taldarix.nightfront.ui

import java.io.File

/**
 * The User Guide PDF shipped in the application's resources folder.
 */
object UserGuide {
    /**
     * Looked up inside the Compose resources folder, so this must match the shipped file name
     * exactly.
     */
    private const val GUIDE_FILE = "NightFront-User-Guide.pdf"

    /** The guide PDF in the Compose resources directory, or null when there is none. */
    fun guideFile(resourcesDir: String? = System.getProperty("compose.application.resources.dir")): File? =
        findResourceFile(GUIDE_FILE, resourcesDir)

    /**
     * Opens [file] in the default PDF viewer. Null means opened; non-null is the one-line message
     * shown to the user.
     */
    fun locate(file: File? = guideFile()): String? = openFile(file, "The User Guide", "PDF viewer")
}
