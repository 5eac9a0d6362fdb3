/*
 * Shows a FileKit dialog for each kind of FileDialogRequest and returns the picked paths as
 * java.io.File lists. chooseFiles blocks the calling thread with runBlocking until the dialog
 * closes. The private extension maps a request's extension set onto a FileKitType.
 */
package com.taldarix.nightfront.mosaic

import io.github.vinceglb.filekit.FileKit
import io.github.vinceglb.filekit.PlatformFile
import io.github.vinceglb.filekit.dialogs.FileKitDialogParent
import io.github.vinceglb.filekit.dialogs.FileKitDialogSettings
import io.github.vinceglb.filekit.dialogs.FileKitMode
import io.github.vinceglb.filekit.dialogs.FileKitType
import io.github.vinceglb.filekit.dialogs.openDirectoryPicker
import io.github.vinceglb.filekit.dialogs.openFilePicker
import io.github.vinceglb.filekit.dialogs.openFileSaver
import kotlinx.coroutines.runBlocking
import java.awt.Window
import java.io.File

/**
 * [FileChooser2] implementation that shows FileKit dialogs and blocks until one is closed.
 */
object FileChooser : FileChooser2 {
    /**
     * The result is empty on cancel. It holds at most one file for OpenFile, Folder and Save, and
     * any number for OpenFiles.
     */
    override fun chooseFiles(request: FileDialogRequest, window: Window?): List<File> = runBlocking {
        // Without a window, the dialog gets no AWT parent.
        val parent = window?.let(FileKitDialogParent.Companion::awt)
        val properties = FileKitDialogSettings(request.title, parent)
        // A start directory that is null or not an existing directory is dropped, so the picker
        // opens at its own default location.
        val startDir = request.startDir?.takeIf { dir -> dir.isDirectory }?.let { dir -> PlatformFile(dir) }

        // The when has no else branch, so it must cover every request kind; the chosen branch's
        // list becomes the runBlocking result.
        when (request) {
            is FileDialogRequest.OpenFile -> listOfNotNull(
                FileKit.openFilePicker(
                    type = request.filter.toFileKitType(),
                    directory = startDir,
                    dialogSettings = properties,
                )?.file
            )

            is FileDialogRequest.OpenFiles -> FileKit.openFilePicker(
                type = request.filter.toFileKitType(),
                mode = FileKitMode.Multiple(),
                directory = startDir,
                dialogSettings = properties,
            )?.map(PlatformFile::file).orEmpty()

            is FileDialogRequest.Folder -> listOfNotNull(
                FileKit.openDirectoryPicker(
                    directory = startDir,
                    dialogSettings = properties,
                )?.file
            )

            is FileDialogRequest.Save -> {
                // When the suggested name yields no extension, the first of the filter's
                // extensions is used instead. If neither exists, FileKit receives null.
                val (baseName, extension) = FileDialogs.splitName(request.suggestedName)
                // listOfNotNull turns a cancelled save dialog into an empty list.
                listOfNotNull(
                    FileKit.openFileSaver(
                        suggestedName = baseName,
                        extension = extension ?: request.filter?.extensions?.firstOrNull(),
                        allowedExtensions = request.filter?.extensions,
                        directory = startDir,
                        dialogSettings = properties,
                    )?.file
                )
            }
        }
    }

    /**
     * A missing filter or an empty extension set is passed to FileKit as null, i.e. no restriction.
     */
    private fun FileTypeFilter?.toFileKitType(): FileKitType {
        val extensions = this?.extensions
            ?.takeIf(Set<String>::isNotEmpty)
        // A null extension set leaves the picker unrestricted.
        return FileKitType.File(extensions = extensions)
    }
}
