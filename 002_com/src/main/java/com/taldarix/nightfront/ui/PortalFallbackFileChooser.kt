package com.taldarix.nightfront.ui

import io.github.vinceglb.filekit.utils.Platform
import io.github.vinceglb.filekit.utils.PlatformUtil
import java.awt.Window
import java.io.File

/**
 * Guards the portal-backed [delegate]: on a Linux session where no
 * org.freedesktop.portal.FileChooser answers, every request throws
 * [PortalUnavailableException] instead of reaching it. The probe runs once, on the first request.
 */
class PortalFallbackFileChooser(
    private val delegate: FileSource,
    private val linuxCheck: () -> Boolean = { PlatformUtil.current == Platform.Linux },
    private val portalAnswers: () -> Boolean = ::isXdgPortalAvailable,
) : FileSource {

    // Lazy, so the probe and the stderr notice happen at most once, and the result holds for the
    // whole session.
    private val fallbackActive: Boolean by lazy {
        val active = try {
            // The && short-circuits, so the portal is never probed off Linux.
            linuxCheck() && !portalAnswers()
        } catch (e: Exception) {
            // a probe that cannot run counts as no portal
            true
        } catch (e: LinkageError) {
            true
        }
        if (active) {
            System.err.println(
                "NightFront: no desktop portal (org.freedesktop.portal.FileChooser) answers on " +
                    "the session bus, so every file dialog this session is the Swing one.",
            )
        }
        active
    }

    private fun usesFallback(): Boolean = fallbackActive

    override fun listFiles(request: FileRequest, parent: Window?): List<File> {
        if (usesFallback()) {
            throw PortalUnavailableException()
        }
        return delegate.listFiles(request, parent)
    }
}
