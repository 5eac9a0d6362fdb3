package com.taldarix.nightfront.mosaic

import java.awt.KeyboardFocusManager
import java.awt.Window
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean
import javax.swing.SwingUtilities

/**
 * Opens one file dialog at a time on a worker thread. The native backend is
 * tried first; when it fails, the Swing backend opens instead. A
 * [NoFileChooserPortalException] is not reported, any other failure is
 * printed to standard error before the fallback.
 */
object NativeDialogLauncher {
    /** Backend tried first. */
    @Volatile
    private var nativeBackend: FileChooser2 = FallbackFileChooser(FileChooser)

    /** Backend used when the native one fails. */
    @Volatile
    private var swingBackend: FileChooser2 = FileDialogPicker

    /** Set while a dialog request is in flight. */
    private val dialogOpen = AtomicBoolean(false)

    /**
     * Opens [request] on a daemon worker thread, parented to the active window.
     *
     * A request made while another dialog is open is ignored rather than
     * queued. [onResult] is invoked on the Swing event thread, and only when
     * something was picked.
     */
    fun show(
        request: FileDialogRequest,
        onResult: (List<File>) -> Unit,
    ) {
        // Only one request may hold the guard. A concurrent caller loses the swap, and its request
        // is dropped, not queued.
        if (!dialogOpen.compareAndSet(false, true)) {
            System.err
                .println("NightFront: a ${describeKind(request)} dialog request was ignored because a file dialog is already open.")
            return
        }
        try {
            // This is read on the calling thread before the worker starts, so the parent is the
            // window that was active when the request was made.
            val parent = activeWindow()
            Thread({ runOnWorker(parent, request, onResult) }, "NightFront-file-dialog")
                .apply { isDaemon = true }
                .start()
        } catch (throwable: Throwable) {
            // A failed thread creation must not leave the guard latched.
            dialogOpen.set(false)
            throw throwable
        }
    }

    /**
     * Runs [invoke] with [window]. When that fails with an
     * [IllegalArgumentException] and a window was given, it is retried once
     * without a window; every other result is returned untouched.
     */
    fun <W> runWithRetry(
        window: W?,
        invoke: (W?) -> List<File>,
    ): Result<List<File>> {
        val result = invokeCatching(invoke, window)
        // Only a failure with a window is retried. A null-window failure, or a second failure, is
        // returned as is.
        if (window != null && result.exceptionOrNull() is IllegalArgumentException) {
            return invokeCatching(invoke, null)
        }
        return result
    }

    /** The active window, or null when it can't be read. */
    private fun activeWindow(): Window? =
        runCatching { KeyboardFocusManager.getCurrentKeyboardFocusManager().activeWindow }
            .getOrNull()

    private fun describeKind(request: FileDialogRequest): String =
        when (request) {
            is FileDialogRequest.Folder -> "folder"
            is FileDialogRequest.OpenFile,
            is FileDialogRequest.OpenFiles,
                -> "file"
            is FileDialogRequest.Save -> "save"
        }

    private fun <W> invokeCatching(
        invoke: (W?) -> List<File>,
        window: W?,
    ): Result<List<File>> =
        try {
            Result.success(invoke(window))
        } catch (exception: Exception) {
            Result.failure(exception)
        } catch (error: LinkageError) {
            Result.failure(error)
        }

    private fun requestFromBackend(
        request: FileDialogRequest,
        parent: Window?,
    ): List<File> = nativeBackend.chooseFiles(request, parent)

    /** Releases the guard. */
    private fun releaseDialogLock() {
        dialogOpen.set(false)
    }

    /**
     * The worker body: asks the native backend, then delivers the result on
     * the Swing event thread. If the attempt itself throws, the guard is
     * released on the event thread and the throwable is rethrown.
     */
    private fun runOnWorker(
        parent: Window?,
        request: FileDialogRequest,
        onResult: (List<File>) -> Unit,
    ) {
        val result =
            try {
                runWithRetry(parent) { requestFromBackend(request, it) }
            } catch (throwable: Throwable) {
                // The guard is released through the event queue, as deliverResult does, so it is
                // freed in the same thread order. The rethrow ends the worker.
                SwingUtilities.invokeLater { releaseDialogLock() }
                throw throwable
            }
        // The Swing fallback and the callback both run on the event thread, not on this worker.
        SwingUtilities.invokeLater { deliverResult(result, onResult, request) }
    }

    private fun deliverResult(
        result: Result<List<File>>,
        onResult: (List<File>) -> Unit,
        request: FileDialogRequest,
    ) {
        try {
            val files =
                result.fold(
                    onSuccess = { it },
                    onFailure = { failure ->
                        if (failure !is NoFileChooserPortalException) {
                            System.err.println(
                                "NightFront: the native ${describeKind(request)} dialog could not open, " +
                                    "so the Swing one opens instead: $failure",
                            )
                            failure.printStackTrace()
                        }
                        swingBackend.chooseFiles(request, null)
                    },
                )
            // An empty list means nothing was picked. Skipping the callback here is what lets the
            // wrappers call first().
            if (files.isNotEmpty()) {
                onResult(files)
            }
        } finally {
            // A throwing callback or a failing backend must not leave the
            // guard latched.
            dialogOpen.set(false)
        }
    }
}
