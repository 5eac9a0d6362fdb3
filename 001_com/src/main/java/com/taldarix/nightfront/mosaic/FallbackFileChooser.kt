package com.taldarix.nightfront.mosaic

import io.github.vinceglb.filekit.utils.Platform
import io.github.vinceglb.filekit.utils.PlatformUtil
import java.awt.Window
import java.io.File

/**
 * Wraps a [FileChooser2] and, on Linux when no desktop file-chooser portal answers, throws
 * [NoFileChooserPortalException] instead of delegating.
 */
class FallbackFileChooser(
    private val delegate: FileChooser2,
    private val isLinux: () -> Boolean = { PlatformUtil.current == Platform.Linux },
    private val portalAnswers: () -> Boolean = ::fileKitPortalAnswers,
) : FileChooser2 {

    // Probed lazily; the field is the session-wide answer.
    private val useSwingFallback: Boolean by lazy {
        // Runs once, on the first chooseFiles call; off Linux the portal is never probed.
        try {
            isLinux() && !portalAnswers()
        } catch (_: Exception) {
            // A probe that throws counts as no portal.
            true
        } catch (_: LinkageError) {
            // A LinkageError during the probe, which is not an Exception, also counts as no
            // portal.
            true
        }.also { if (it) {
            System.err.println(
                "NightFront: no desktop portal (org.freedesktop.portal.FileChooser) answers " +
                "on the session bus, so every file dialog this session is the Swing one.",
            )
        } }
    }

    // Without a portal the delegate is skipped and every call throws.
    override fun chooseFiles(request: FileDialogRequest, window: Window?): List<File> =
        if (useSwingFallback) throw NoFileChooserPortalException() else delegate.chooseFiles(request, window)
}
