package com.taldarix.nightfront.ui.sky

import java.awt.Desktop
import java.io.File

import kotlinx.coroutines.CoroutineScope

/**
 * Hands a file to the desktop's default application.
 */
internal class OpenFileTask(private val file: File) {

    /**
     * Opens the file; `null` when the open was dispatched, otherwise the caught throwable
     * (no desktop support for opening files, or a failed open).
     */
    suspend fun runOpen(scope: CoroutineScope): Throwable? = runCatching {
        // Throws when the platform has no desktop support, such as in a headless setup;
        // runCatching returns that throwable instead of letting it escape.
        val desktop = Desktop.getDesktop()
        // A failed check throws IllegalStateException with this message, which then becomes the
        // returned throwable.
        check(desktop.isSupported(Desktop.Action.OPEN)) {
            "this computer cannot open files from NightFront"
        }
        desktop.open(file)
    }.exceptionOrNull()
}
