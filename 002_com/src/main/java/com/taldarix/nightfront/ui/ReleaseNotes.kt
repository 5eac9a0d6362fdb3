package com.taldarix.nightfront.ui

import java.io.File

object ReleaseNotes {

    /**
     * The resources directory property may be unset, giving a null resourceDir.
     */
    fun releaseNotesFile(resourceDir: String? = System.getProperty("compose.application.resources.dir")): File {
        return findResourceFile("NightFront-Release-Notes.txt", resourceDir)
    }

    fun readReleaseNotes(file: File = releaseNotesFile()): String {
        return openFile(file, "The release notes", "text viewer")
    }
}
