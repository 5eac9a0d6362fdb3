package com.taldarix.nightfront.ui.sky

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogWindow
import androidx.compose.ui.window.rememberDialogState
import com.taldarix.nightfront.skymap.ExifReader
import com.taldarix.nightfront.skymap.FrameMetadataParser
import com.taldarix.nightfront.skymap.ImageFileLoader
import com.taldarix.nightfront.skymap.PostImage
import com.taldarix.nightfront.skymap.PostRowInput
import com.taldarix.nightfront.skymap.PostSystem
import com.taldarix.nightfront.ui.components.ColumnHeader
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.awt.datatransfer.DataFlavor
import java.awt.dnd.DnDConstants
import java.awt.dnd.DropTargetAdapter
import java.awt.dnd.DropTargetDropEvent
import java.io.File
import java.nio.file.Files
import java.nio.file.Path

/** Image file extensions the dialog accepts. */
private val SUPPORTED_EXTENSIONS = setOf("jpg", "jpeg", "png", "tif", "tiff")

/** Table column widths in dp. */
private val spacings = PostTexts.columnWidths.map { it.dp }

/** True for a supported image that exists as a regular file. */
private fun isSupportedImage(path: Path): Boolean {
    if (!Files.isRegularFile(path)) return false
    // A name without a dot gives an empty extension, which is rejected. For example, "M31.JPG"
    // gives "jpg".
    val extension = path.fileName.toString().substringAfterLast('.', "").lowercase()
    return extension in SUPPORTED_EXTENSIONS
}

/** Dimensions, byte size, type, EXIF orientation and the scale-solve source
 *  of one file. The decoder and the file size are read best effort: an
 *  unreadable file leaves the dimensions and the scale source null and the
 *  size 0. */
private fun readImageFileInfo(path: Path): ImageFileInfo {
    val size = runCatching { ImageFileLoader(path).size() }.getOrNull()
    val extension = path.fileName.toString().substringAfterLast('.', "").lowercase()
    val bytes = runCatching { Files.size(path) }.getOrNull() ?: 0L
    // Any extension other than jpg, jpeg or png is labelled TIFF.
    val type = when (extension) {
        "jpg", "jpeg" -> "JPEG"
        "png" -> "PNG"
        else -> "TIFF"
    }
    // Orientation is read jpg-only; every other format counts as upright (1).
    val orientation = when (extension) {
        "jpg", "jpeg" -> ExifReader.readOrientation(path)
        else -> 1
    }
    return ImageFileInfo(
        width = size?.first,
        height = size?.second,
        fileSize = bytes,
        type = type,
        exifOrientation = orientation,
        scaleSource = size?.let { FrameMetadataParser.buildSolveRequest(path, it.first, it.second) },
    )
}

/** Dialog for posting images to the Sky gallery; [onPost] receives the
 *  entries to post. */
@Composable
fun PostImagesDialog(
    systems: List<PostSystem>,
    initial: List<PostRowSeed> = emptyList(),
    template: PostRowInput? = null,
    notice: String? = null,
    startFolder: Path? = null,
    onPost: (List<PostImage>) -> Unit,
    onDismiss: () -> Unit,
) {
    val images = remember {
        // Seeds are copied in only on first composition, so later changes to initial are ignored.
        mutableStateListOf<ImageFile>().also { start -> start += initial.map { ImageFile(it.path, it.objectName) } }
    }
    val selectedPath = remember { mutableStateOf<Path?>(null) }
    // Reads the file info of each image once per image.
    for (image in images) {
        // Each effect is keyed on its image. A different image at this position restarts the read,
        // and an image leaving the list cancels its pending read.
        LaunchedEffect(image) {
            image.info = withContext(Dispatchers.IO) { readImageFileInfo(image.path) }
        }
    }
    // Dropped files are added to the image set.
    val dropListener = remember {
        object : DropTargetAdapter() {
            override fun drop(event: DropTargetDropEvent) {
                // The drop must be accepted before getTransferData is called, and as a copy so the
                // source files stay in place.
                event.acceptDrop(DnDConstants.ACTION_COPY)
                @Suppress("UNCHECKED_CAST")
                val files = event.transferable.getTransferData(DataFlavor.javaFileListFlavor) as List<File>
                addNewImages(images, template, files.map { it.toPath() })
                event.dropComplete(true)
            }
        }
    }
    // Dialog size derived from the screen, fixed for the dialog's lifetime.
    val screenWidth = remember { PostTexts.widthFor(measureScreen { width }) }
    val screenHeight = remember { PostTexts.heightFor(measureScreen { height }) }

    DialogWindow(
        onCloseRequest = onDismiss,
        state = rememberDialogState(width = screenWidth.dp, height = screenHeight.dp),
        title = "Post images to the Sky gallery",
    ) {
        DisposableEffect(Unit) {
            // The window is captured here so that onDispose removes the listener from the same
            // window it was added to.
            val window = window
            window.dropTarget?.addDropTargetListener(dropListener)
            // Removing the listener on dispose keeps drops from reaching the image list after the
            // dialog closes. With no drop target, nothing is attached or removed.
            onDispose { window.dropTarget?.removeDropTargetListener(dropListener) }
        }
        PostImagesContent(
            images = images,
            template = template,
            notice = notice,
            startFolder = startFolder,
            selectedPath = selectedPath,
            systems = systems,
            onPost = onPost,
            onDismiss = onDismiss,
            dropListener = dropListener,
        )
    }
}

/** Column header row of the posting table, using the table's column widths. */
@Composable
private fun HeaderRow() {
    Row(Modifier.padding(vertical = 4.dp)) {
        // columnHints and spacings are indexed alongside columnNames, so both need at least as
        // many entries.
        PostTexts.columnNames.forEachIndexed { index, name ->
            ColumnHeader(
                name,
                PostTexts.columnHints[index],
                Modifier.width(spacings[index]).padding(horizontal = 4.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall,
            )
        }
    }
}
