package com.taldarix.nightfront.mosaic

import java.awt.Desktop
import java.net.URI

/**
 * Opens the NightFront Discord invite in the system browser, and gives a fallback message with the
 * invite address when no browser can be used.
 */
internal object DiscordLinkOpener {
    /**
     * Returns `null` on success; otherwise a message for the user that always includes the invite
     * address. [invite] defaults to the community invite.
     */
    fun openInvite(invite: String = "https://discord.example/invite"): String? = openInviteWith(invite, browseFunction())

    /** [Desktop.browse] of the current desktop, or `null` when there is no desktop or it cannot browse. */
    private fun browseFunction(): ((URI) -> Unit)? {
        // Desktop.getDesktop throws in headless or unsupported environments, and that is treated
        // as having no desktop.
        val desktop = runCatching { Desktop.getDesktop() }.getOrNull()
        return if (desktop != null && desktop.isSupported(Desktop.Action.BROWSE)) desktop::browse else null
    }

    fun openInviteWith(invite: String, browse: ((URI) -> Unit)?): String? {
        if (browse == null) {
            return "No browser could be opened from here. The NightFront Discord is $invite"
        }
        // URI parsing sits inside runCatching too, so a malformed invite yields the fallback
        // message rather than an exception.
        val cause = runCatching { browse(URI(invite)) }.exceptionOrNull()
        return if (cause == null) {
            null
        } else {
            // Exception messages can be null, and the class name keeps the detail non-empty.
            val detail = cause.message ?: cause.javaClass.simpleName
            "Could not open a browser ($detail). The NightFront Discord is $invite"
        }
    }
}
