package com.taldarix.nightfront.ui

import java.awt.Desktop
import java.io.File
import java.net.URI

/**
 * Opens the NightFront Discord invite in the user's default browser. When a
 * browser cannot be opened it degrades to a notice carrying the URL so the
 * user can open it by hand; failures never throw.
 */
internal object BrowserLauncher {
    private const val PERMANENT_INVITE_URL = "https://discord.example/invite"

    /**
     * Opens [url] through the desktop browser. Returns a notice to display
     * when the action could not be triggered, or null when it was.
     */
    fun openInBrowser(url: String = PERMANENT_INVITE_URL): String? =
        browseOrDescribe(url, findDesktopBrowser())

    private fun findDesktopBrowser(): ((URI) -> Unit)? {
        // getDesktop throws on headless or unsupported platforms. Any Throwable is caught, so the
        // lookup itself never fails.
        val desktop = try {
            java.awt.Desktop.getDesktop()
        } catch (e: Throwable) {
            // No desktop integration available; no browser to open.
            null
        }
        // A desktop without BROWSE support is treated like no desktop, so the caller gets the
        // fallback notice instead.
        return if (desktop != null && desktop.isSupported(java.awt.Desktop.Action.BROWSE))
            desktop::browse
        else null
    }

    /**
     * Opens [url] through [browse]; returns a notice to display when browsing
     * is impossible or throws, or null on success. Never propagates a failure.
     */
    fun browseOrDescribe(url: String, browse: ((URI) -> Unit)?): String? {
        if (browse == null) {
            return "No browser could be opened from here. " +
                "The NightFront Discord is $url"
        }
        return try {
            // The URI is parsed inside the try, so a malformed url also yields a notice rather
            // than an exception.
            browse(URI(url))
            null
        } catch (e: Throwable) {
            "Could not open a browser (${e.message ?: e.javaClass.simpleName}). " +
                "The NightFront Discord is $url"
        }
    }
}

/**
 * Opens [url] in the user's default browser, trying the JVM's Desktop API first and then a native
 * launcher (`open` on macOS, `xdg-open` on other systems with '/' as the path separator). Returns
 * null when some opener accepted the launch, or a one-line message naming the URL when none did.
 */
fun openBrowser(url: String): String? {
    val desktop = runCatching { Desktop.getDesktop() }.getOrNull()
    if (desktop != null && desktop.isSupported(Desktop.Action.BROWSE)) {
        // A Desktop browse that throws falls through to the native launcher, not to the error
        // message.
        if (runCatching { desktop.browse(URI(url)) }.isSuccess) return null
    }
    val osName = System.getProperty("os.name").orEmpty()
    val native = when {
        osName.startsWith("Mac", ignoreCase = true) -> listOf("open", url)
        // Any system with '/' as its path separator is treated as having xdg-open.
        File.separatorChar == '/' -> listOf("xdg-open", url)
        else -> null
    }
    if (native != null &&
        runCatching {
            // Output is discarded so nothing has to read the child's pipes. A successful start
            // means only that the launcher ran, not that a page opened.
            ProcessBuilder(native)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                .redirectError(ProcessBuilder.Redirect.DISCARD)
                .start()
        }.isSuccess
    ) return null
    return "No browser could be opened from here. The link is $url"
}

/**
 * The in-progress note: while a processing pass runs it names that pass; otherwise it names the
 * first processor with a pending label. Null when there is none.
 */
fun firstNote(
    processors: () -> List<BlinkReviewer> = ProcessorRegistry::snapshot,
): String? {
    // A running pass takes priority over any processor's pending label.
    if (ProcessingGate.isBusy) return UpdateMessages.progressMessage(ProcessingGate.currentLabel)
    val note = processors().firstNotNullOfOrNull { it.pendingLabel }
    return note?.let(UpdateMessages::progressMessage)
}
