package com.taldarix.nightfront.ui

import java.io.File

object ReleaseNotes {

    /**
     * The resources directory property may be unset, giving a null resourceDir.
     */
    fun releaseNotesFile(resourceDir: String? = System.getProperty("compose.application.resources.dir")): File? {
        return findResourceFile("NightFront-Release-Notes.txt", resourceDir)
    }

    /** Opens [file] in the default text viewer. Null means opened; non-null is the message shown to the user. */
    fun locate(file: File? = releaseNotesFile()): String? {
        return openFile(file, "The release notes", "text viewer")
    }
}
