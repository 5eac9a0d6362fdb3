package com.taldarix.nightfront.mosaic

import java.io.File
import javax.swing.JFileChooser
import javax.swing.UIManager
import javax.swing.filechooser.FileNameExtensionFilter

/**
 * File/folder pickers. Every request goes through [NativeDialogLauncher.show],
 * which tries the native backend first and falls back to Swing's
 * `JFileChooser`; callbacks only run when something was picked.
 */

/** Filter for JSON configuration files. */
val jsonConfigFilter: FileTypeFilter = FileTypeFilter("JSON Config", "json")

/** Picks a single file and hands it to [onPicked]. */
fun openFile(
    title: String?,
    initialDirectory: File?,
    filter: FileTypeFilter? = null,
    onPicked: (File) -> Unit,
) {
    // The launcher calls back only with a non-empty list, so first() cannot throw here.
    NativeDialogLauncher.show(FileDialogRequest.OpenFile(title, initialDirectory, filter)) { onPicked(it.first()) }
}

/** Picks one or more files and hands them to [onPicked]. */
fun openFiles(
    title: String?,
    initialDirectory: File?,
    filter: FileTypeFilter? = null,
    onPicked: (List<File>) -> Unit,
) {
    NativeDialogLauncher.show(FileDialogRequest.OpenFiles(title, initialDirectory, filter), onPicked)
}

/** Picks a folder and hands it to [onPicked]. */
fun chooseFolder(
    title: String?,
    initialDirectory: File?,
    onPicked: (File) -> Unit,
) {
    NativeDialogLauncher.show(FileDialogRequest.Folder(title, initialDirectory)) { onPicked(it.first()) }
}

/** Asks for a file to save to, proposing [suggestedName], and hands it to [onPicked]. */
fun saveFile(
    title: String?,
    initialDirectory: File?,
    suggestedName: String,
    filter: FileTypeFilter? = null,
    onPicked: (File) -> Unit,
) {
    NativeDialogLauncher.show(FileDialogRequest.Save(title, initialDirectory, suggestedName, filter)) { onPicked(it.first()) }
}

/**
 * Splits [fileName] at its last dot into base name and extension. A name
 * without a dot, starting with its only dot or ending in a dot gets a null
 * extension.
 */
fun splitExtension(fileName: String): Pair<String, String?> {
    // Worked cases: "a.tar.gz" gives ("a.tar", "gz"), while ".bashrc" (dot at index 0) and "name."
    // both keep the whole name with a null extension.
    val dot = fileName.lastIndexOf('.')
    return if (dot > 0 && dot != fileName.length - 1) {
        fileName.substring(0, dot) to fileName.substring(dot + 1)
    } else {
        fileName to null
    }
}

/** Asks FileKit's XDG file picker portal, looked up by reflection, whether it is available. */
fun isXdgPortalAvailable(): Boolean {
    // Class.forName throws when FileKit's portal class is absent, so the caller gets an exception
    // rather than false.
    val portal =
        Class.forName("io.github.vinceglb.filekit.dialogs.platform.xdg.XdgFilePickerPortal")
            .getConstructor()
            .newInstance()
    return portal.javaClass.getMethod("isAvailable").invoke(portal)!! as Boolean
}

/** Applies [request]'s title, start directory, selection mode, filter and suggested name to [chooser]. */
fun configureChooser(
    chooser: JFileChooser,
    request: FileDialogRequest,
) {
    request.title?.let { chooser.dialogTitle = it }
    // A missing path or a plain file is ignored, which leaves the chooser's default directory.
    val startDirectory = request.initialDirectory?.takeIf { it.isDirectory }
    startDirectory?.let { chooser.currentDirectory = it }
    when (request) {
        is FileDialogRequest.OpenFile -> {
            chooser.fileSelectionMode = JFileChooser.FILES_ONLY
            applyFilter(chooser, request.filter)
        }
        is FileDialogRequest.OpenFiles -> {
            chooser.fileSelectionMode = JFileChooser.FILES_ONLY
            chooser.isMultiSelectionEnabled = true
            applyFilter(chooser, request.filter)
        }
        is FileDialogRequest.Folder -> {
            chooser.fileSelectionMode = JFileChooser.DIRECTORIES_ONLY
        }
        is FileDialogRequest.Save -> {
            applyFilter(chooser, request.filter)
            // The suggested name goes into the usable start directory, or into the chooser's
            // current one when there is none.
            chooser.selectedFile = File(startDirectory ?: chooser.currentDirectory, request.suggestedName)
        }
    }
}

/** Creates a `JFileChooser` that doesn't use the shell folder. */
fun createChooser(): JFileChooser {
    // A failure to set the global default is ignored, and the per-instance client property below
    // still applies.
    runCatching { UIManager.put("FileChooser.useShellFolder", false) }
    return JFileChooser().apply {
        putClientProperty("FileChooser.useShellFolder", false)
        fileView = PlainFileView
    }
}

private fun applyFilter(
    chooser: JFileChooser,
    filter: FileTypeFilter?,
) {
    // FileNameExtensionFilter rejects an empty extension list, so such a filter keeps the
    // chooser's default filter.
    if (filter != null && filter.extensions.isNotEmpty()) {
        chooser.fileFilter = FileNameExtensionFilter(filter.description, *filter.extensions.toTypedArray())
    }
}
