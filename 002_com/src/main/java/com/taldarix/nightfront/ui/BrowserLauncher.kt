package com.taldarix.nightfront.ui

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
