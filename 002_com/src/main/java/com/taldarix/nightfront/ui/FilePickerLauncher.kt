package com.taldarix.nightfront.ui

import io.github.vinceglb.filekit.FileKit
import io.github.vinceglb.filekit.PlatformFile
import io.github.vinceglb.filekit.dialogs.FileKitDialogSettings
import io.github.vinceglb.filekit.dialogs.FileKitMode
import io.github.vinceglb.filekit.dialogs.FileKitType
import io.github.vinceglb.filekit.dialogs.openDirectoryPicker
import io.github.vinceglb.filekit.dialogs.openFilePicker
import io.github.vinceglb.filekit.dialogs.openFileSaver

import java.awt.Window
import java.io.File

import kotlinx.coroutines.runBlocking

/**
 * The [FileSource] backed by FileKit's native OS file dialogs.
 *
 * Each request is shown as the matching dialog and the result is returned as
 * plain [File]s; a cancelled dialog yields an empty list.
 */
object FilePickerLauncher : FileSource {

    /**
     * Blocks the calling thread until the dialog closes, because the FileKit calls suspend. Every
     * branch returns at most one file except OpenFiles, and a cancelled dialog in any branch gives
     * an empty list.
     */
    override fun listFiles(
        request: FileRequest,
        parent: Window?,
    ): List<File> = runBlocking {
        // With a window, the dialog is parented to it through AWT. A null window leaves the dialog
        // without a parent.
        val settings = FileKitDialogSettings(parentWindow = parent)

        // A start dir that is not an existing directory falls back to the
        // dialog's own default location.
        val startDir = request.startDir
            ?.takeIf(File::isDirectory)
            ?.let(::PlatformFile)

        // This when has no else branch and gives the block its value, so every FileRequest subtype
        // needs a branch here.
        when (request) {
            is FileRequest.OpenFile ->
                listOfNotNull(
                    FileKit.openFilePicker(
                        type = toFileKitType(request.filter),
                        title = request.title,
                        directory = startDir,
                        dialogSettings = settings,
                    )?.file,
                )

            is FileRequest.OpenFiles ->
                FileKit.openFilePicker(
                    type = toFileKitType(request.filter),
                    mode = FileKitMode.Multiple(),
                    title = request.title,
                    directory = startDir,
                    dialogSettings = settings,
                )
                    .orEmpty()
                    .map(PlatformFile::file)

            is FileRequest.SelectFolder ->
                listOfNotNull(
                    FileKit.openDirectoryPicker(title = request.title, directory = startDir, dialogSettings = settings)?.file,
                )

            is FileRequest.SaveFile -> {
                // The saver takes the extension separately, so split it off the
                // suggested name.
                val (name, suppliedExtension) = splitExtension(request.suggestedName)

                // Without an extension in the name, fall back to the filter's first one.
                val extension = suppliedExtension
                    ?: request.filter?.extensions?.firstOrNull()

                // A name without an extension, saved with no filter, passes a null extension.
                listOfNotNull(
                    FileKit.openFileSaver(
                        suggestedName = name,
                        extension = extension,
                        directory = startDir,
                        dialogSettings = settings,
                    )?.file,
                )
            }
        }
    }

    /**
     * Maps the abstract [FileTypeFilter] onto FileKit's own type. A missing
     * filter or one without extensions means no filtering.
     */
    private fun toFileKitType(filter: FileTypeFilter?): FileKitType =
        FileKitType.File(extensions = filter?.extensions?.takeIf(Set<String>::isNotEmpty))
}
