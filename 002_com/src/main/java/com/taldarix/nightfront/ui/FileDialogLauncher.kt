package com.taldarix.nightfront.ui

import java.awt.KeyboardFocusManager
import java.awt.Window
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean
import javax.swing.SwingUtilities

/**
 * Runs a [FileRequest], remembers where the user last put files, and falls back to Swing.
 *
 * ```
 * FileDialogLauncher.show(FileRequest.OpenFile(filter = jsonFilter)) { files -> ... }
 * ```
 *
 * The remembered folder takes precedence over the caller's start folder while it still exists,
 * and a folder is only worth keeping once a dialog returned files.
 */
object FileDialogLauncher {

    @Volatile
    private var backend: FileSource = PortalFallbackFileChooser(FilePickerLauncher)

    /** The Swing fallback used when the backend fails. */
    @Volatile
    private var swingBackend: FileSource = NativeFileDialog

    /** Where the last dialog left us, preferred over a request's own start folder. */
    @Volatile
    private var directoryRecorder: FileHolder = RecentDirectoryStore

    private val dialogOpen = AtomicBoolean(false)

    /**
     * Run [request] off the EDT and deliver the selected files to [onResult] on the EDT. Returns
     * immediately; cancelling leaves [onResult] unrun.
     *
     * At most one dialog is open at a time. A call made while one is open is ignored rather than
     * queued, and its [onResult] is never invoked.
     */
    fun show(request: FileRequest, onResult: (List<File>) -> Unit) {
        // Checking and claiming the flag in one atomic step means two concurrent calls cannot both
        // open a dialog.
        if (!dialogOpen.compareAndSet(false, true)) {
            System.err.println("NightFront: a ${kindName(request)} dialog request was ignored because a file dialog is already open.")
            return
        }

        // If creating or starting the thread fails, the lock is released here; otherwise runDialog
        // and deliverResult release it.
        try {
            val parent = activeWindow()
            val worker = Thread(
                { runDialog(request = request, parent = parent, onResult = onResult) },
                "NightFront-file-dialog",
            )
            // As a daemon, a dialog still open at shutdown does not keep the JVM running.
            worker.isDaemon = true
            worker.start()
        } catch (failure: Throwable) {
            dialogOpen.set(false)
            throw failure
        }
    }

    private fun activeWindow(): Window? =
        runCatching {
            // Any failure reading focus gives a null parent, so the dialog opens without an owner.
            KeyboardFocusManager.getCurrentKeyboardFocusManager().activeWindow
        }.getOrNull()

    private fun kindName(request: FileRequest): String =
        when (request) {
            is FileRequest.OpenFile, is FileRequest.OpenFiles -> "file"
            is FileRequest.SelectFolder -> "folder"
            is FileRequest.SaveFile -> "save"
        }

    /**
     * Retry once without the parent when the call with a parent fails with
     * [IllegalArgumentException].
     */
    internal fun <W> invokeWithRetry(parent: W?, call: (W?) -> List<File>): Result<List<File>> {
        val first = invokeSafely(call, parent)
        // At most two calls: the retry runs only when a parent was given and the first failure is
        // IllegalArgumentException. Success or any other failure is returned as is.
        if (parent == null || first.exceptionOrNull() !is IllegalArgumentException) return first

        return invokeSafely(call, null)
    }

    /**
     * Exceptions and linkage errors, such as a backend class missing at run time, become failures
     * so the Swing fallback can run; other errors propagate.
     */
    private fun <W> invokeSafely(call: (W?) -> List<File>, parent: W?): Result<List<File>> =
        try {
            Result.success(call(parent))
        } catch (failure: Exception) {
            Result.failure(failure)
        } catch (failure: LinkageError) {
            Result.failure(failure)
        }

    private fun runBackend(request: FileRequest, parent: Window?): List<File> =
        backend.listFiles(request, parent)

    private fun releaseLock() {
        dialogOpen.set(false)
    }

    /** Worker thread: resolve the start folder, run the backend, then hand the outcome to the EDT. */
    private fun runDialog(request: FileRequest, parent: Window?, onResult: (List<File>) -> Unit) {
        // If the start folder cannot be resolved, the request runs unchanged.
        val resolved = runCatching {
            request.withStartDir(pickDirectory(directoryRecorder.file, request.startDir))
        }.getOrDefault(request)

        val result = try {
            invokeWithRetry(parent) { active -> runBackend(resolved, active) }
        } catch (failure: Throwable) {
            // Only errors that invokeSafely lets through reach here; the lock is released on the
            // EDT before rethrowing, otherwise no dialog could open again.
            SwingUtilities.invokeLater(::releaseLock)
            throw failure
        }
        SwingUtilities.invokeLater { deliverResult(result, onResult, request, resolved) }
    }

    /**
     * Runs on the EDT: a failed backend falls back to the Swing dialog; a non-empty selection is
     * remembered and delivered.
     */
    private fun deliverResult(
        result: Result<List<File>>,
        onResult: (List<File>) -> Unit,
        original: FileRequest,
        resolved: FileRequest,
    ) {
        try {
        val selected = result.fold(
            onSuccess = { it },
            onFailure = { failure ->
                if (failure !is PortalUnavailableException) {
                    // PortalUnavailableException falls back without logging; any other failure is
                    // logged with its stack trace first.
                    System.err.println(
                        "NightFront: the native ${kindName(original)} dialog could not open, so the Swing one opens instead: $failure",
                    )
                    failure.printStackTrace()
                }
                swingBackend.listFiles(resolved, parent = null)
            },
        )

        // An empty selection, as on cancel, leaves the remembered folder unchanged and onResult
        // unrun.
        if (selected.isNotEmpty()) {
            // A failure to store the folder does not stop delivery.
            runCatching { directoryOfResult(original, selected)?.let { directoryRecorder.file = it } }
            onResult(selected)
        }
        } finally {
            // Released only after onResult returns, so a show() call made from inside onResult is
            // ignored.
            dialogOpen.set(false)
        }
    }
}
