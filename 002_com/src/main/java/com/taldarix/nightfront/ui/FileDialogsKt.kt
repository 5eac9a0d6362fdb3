package com.taldarix.nightfront.ui

import java.io.File
import javax.swing.JFileChooser
import javax.swing.UIManager
import javax.swing.filechooser.FileNameExtensionFilter

/** Filter for JSON config files. */
val jsonFilter = FileTypeFilter("JSON Config", "json")

/** The remembered folder while it is still a directory; otherwise [manager] as given. */
fun pickDirectory(lastUsed: File?, manager: File?): File? =
    lastUsed?.takeIf { it.isDirectory } ?: manager

/**
 * Resolve a result to the directory a dialog should open in next time: the first file's own
 * folder, or the picked folder itself for [FileRequest.SelectFolder]. Null for an empty result.
 */
fun directoryOfResult(request: FileRequest, files: List<File>): File? =
    files.firstOrNull()?.let { first ->
        if (request is FileRequest.SelectFolder) first else first.absoluteFile.parentFile
    }


/** Open a file and report the chosen file; nothing is reported if the dialog is cancelled. */
fun openFile(
    title: String?,
    startDir: File?,
    filter: FileTypeFilter? = null,
    onResult: (File) -> Unit,
) = FileDialogLauncher.show(FileRequest.OpenFile(title, startDir, filter)) { files ->
    onResult(files.first())
}

/** Multi-select variant of [openFile]. */
fun openFiles(
    title: String?,
    startDir: File?,
    filter: FileTypeFilter? = null,
    onResult: (List<File>) -> Unit,
) = FileDialogLauncher.show(FileRequest.OpenFiles(title, startDir, filter), onResult)

/** Choose a folder; nothing is reported if the dialog is cancelled. */
fun chooseFolder(
    title: String?,
    startDir: File?,
    onResult: (File) -> Unit,
) = FileDialogLauncher.show(FileRequest.SelectFolder(title, startDir)) { dirs ->
    onResult(dirs.first())
}

/**
 * Ask for a save location. The dialog is pre-filled with [suggestedName] in [startDir].
 * Reports the chosen file; writing its contents remains the caller's responsibility.
 */
fun saveFile(
    title: String?,
    startDir: File?,
    suggestedName: String,
    filter: FileTypeFilter? = null,
    onResult: (File) -> Unit,
) = FileDialogLauncher.show(
    FileRequest.SaveFile(title, startDir, suggestedName, filter),
) { files -> onResult(files.first()) }

/** Split a file name into base and extension; a leading or trailing dot means no extension. */
fun splitExtension(name: String): Pair<String, String?> {
    // For example "archive.tar.gz" gives ("archive.tar", "gz"), while ".bashrc", "notes." and
    // "README" keep the whole name and give a null extension.
    val dot = name.lastIndexOf('.')
    return if (dot <= 0 || dot == name.length - 1) {
        name to null
    } else {
        name.substring(0, dot) to name.substring(dot + 1)
    }
}

/** Whether the XDG desktop portal file picker reports itself available. */
internal fun isXdgPortalAvailable(): Boolean =
    Class.forName("io.github.vinceglb.filekit.dialogs.platform.xdg.XdgFilePickerPortal")
        .getConstructor().newInstance()
        .let { portal -> portal.javaClass.getMethod("isAvailable").invoke(portal) }!! as Boolean

/**
 * Configure [chooser] for [request] without showing it: title, start folder, selection mode,
 * filter, and default save name.
 */
internal fun configureChooser(chooser: JFileChooser, request: FileRequest) {
    request.title?.let { chooser.dialogTitle = it }
    // A start folder that no longer exists or is a plain file is ignored, so the chooser keeps its
    // default folder.
    val startDir = request.startDir?.takeIf(File::isDirectory)
    startDir?.let { chooser.currentDirectory = it }

    when (request) {
        is FileRequest.OpenFile -> {
            chooser.fileSelectionMode = JFileChooser.FILES_ONLY
            applyFilter(chooser, request.filter)
        }

        is FileRequest.OpenFiles -> {
            chooser.fileSelectionMode = JFileChooser.FILES_ONLY
            chooser.isMultiSelectionEnabled = true
            applyFilter(chooser, request.filter)
        }

        is FileRequest.SelectFolder -> {
            // No filter is applied in folder mode.
            chooser.fileSelectionMode = JFileChooser.DIRECTORIES_ONLY
        }

        is FileRequest.SaveFile -> {
            applyFilter(chooser, request.filter)
            // Without a usable start folder, the suggested name goes into whatever folder the
            // chooser opens in by default.
            val base = startDir ?: chooser.currentDirectory
            // The selected file pre-fills the name field and puts the chooser in the folder of
            // [base].
            chooser.selectedFile = File(base, request.suggestedName)
        }
    }
}

/** A fresh Swing chooser that does not use the platform shell folder. */
internal fun createChooser(): JFileChooser {
    // Also set globally; a failure here is ignored because the chooser sets it itself below.
    runCatching { UIManager.put("FileChooser.useShellFolder", false) }

    return JFileChooser().apply {
        // Set on this instance so it holds even when the global UIManager setting above failed.
        putClientProperty("FileChooser.useShellFolder", false)
        fileView = FolderFileView
    }
}

private fun applyFilter(chooser: JFileChooser, filter: FileTypeFilter?) {
    // A null filter or an empty extension list leaves the chooser's accept-all filter, since
    // FileNameExtensionFilter rejects an empty extension list.
    filter?.extensions?.takeIf { it.isNotEmpty() }?.let { extensions ->
        chooser.fileFilter = FileNameExtensionFilter(filter.description, *extensions.toTypedArray())
    }
}
