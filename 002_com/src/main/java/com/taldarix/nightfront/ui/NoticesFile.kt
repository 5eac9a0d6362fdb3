package com.taldarix.nightfront.ui

import java.io.File

/** Path resolution + read for the bundled third-party notices file. */
object NoticesFile {

    /** The bundled notices file looked up under [dir], the packaged app's
     *  resources directory by default. */
    fun resolveFile(dir: String? = System.getProperty("compose.application.resources.dir")): File? =
        findResourceFile("NightFront-Third-Party-Notices.txt", dir)

    /** Opens [file] in the default text viewer. Null means opened; non-null is the message shown to the user. */
    fun readNotices(file: File? = resolveFile()): String? =
        openFile(file, "The third-party notices file", "text viewer")
}
