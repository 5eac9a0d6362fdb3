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
import com.taldarix.nightfront.skymap.ExifOrientationReader
import com.taldarix.nightfront.skymap.FrameMetadataParser
import com.taldarix.nightfront.skymap.ImageFileLoader
import com.taldarix.nightfront.skymap.PostRequest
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
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.ui.Alignment
import com.taldarix.nightfront.skymap.WcsStatus
import com.taldarix.nightfront.ui.common.ChoiceCard
import com.taldarix.nightfront.ui.common.HintTooltip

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
        "jpg", "jpeg" -> ExifOrientationReader.readOrientation(path)
        else -> 1
    }
    return ImageFileInfo(
        width = size?.first,
        height = size?.second,
        fileSize = bytes,
        format = type,
        orientation = orientation,
        metadata = size?.let { FrameMetadataParser.findMatchingSibling(path, it.first, it.second) },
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
    onPost: (List<PostRequest>) -> Unit,
    onDismiss: () -> Unit,
) {
    val images = remember {
        // Seeds are copied in only on first composition, so later changes to initial are ignored.
        mutableStateListOf<ImageFile>().also { start -> start += initial.map { ImageFile(it.path, it.input) } }
    }
    val selectedPath = remember { mutableStateOf<Path?>(null) }
    // Reads the file info of each image once per image.
    for (image in images) {
        // Each effect is keyed on its image. A different image at this position restarts the read,
        // and an image leaving the list cancels its pending read.
        LaunchedEffect(image) {
            image.choice = withContext(Dispatchers.IO) { readImageFileInfo(image.path) }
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

// One row of the posting list: the file and what was read from it, then the object,
// position, description and system, scale, dates and solving status in fixed-width
// columns, followed by the upload choice when the row asks for it.
@Composable
private fun PostRowView(
    row: ImageFile,
    systems: List<PostSystem>,
    sameImageCaption: String?,
    onRemove: () -> Unit,
) {
    val file = row.path.fileName.toString()
    val choice = row.choice
    val plan = row.buildRecord()
    val frame = choice?.metadata

    Row(
        modifier = Modifier.padding(vertical = 6.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // file name, what was read from it, and the remove button
        Column(modifier = Modifier.width(spacings[0]).padding(horizontal = 4.dp)) {
            Text(file, style = MaterialTheme.typography.bodyMedium)
            // The order of checks matters: a null choice means the file is still being read, while
            // a choice with a null width means reading finished but found no image.
            if (choice == null) {
                SubtitleText("reading…")
            } else if (choice.width == null) {
                SubtitleText("This file could not be read as an image.", isError = true)
            } else {
                SubtitleText(
                    PostTexts.sizeLine(choice.width, choice.height ?: 0, choice.fileSize, choice.format),
                )
                if (frame != null) {
                    SubtitleText(PostTexts.companionNote(frame.path.fileName.toString(), true))
                }
                // EXIF orientation 1 is the normal upright orientation, so the note appears only
                // for rotated or mirrored images.
                if (choice.orientation != 1) {
                    SubtitleText(PostTexts.exifNote(choice.orientation))
                }
            }
            if (sameImageCaption != null) {
                SubtitleText(sameImageCaption, isMuted = true)
            }
            TextButton(onClick = onRemove, contentPadding = PaddingValues(0.dp)) {
                Icon(Icons.Default.Close, contentDescription = "Remove")
            }
        }

        // the name the row is posted under
        Column(modifier = Modifier.width(spacings[1]).padding(horizontal = 4.dp)) {
            val name = row.inputState.objectName
            // The callback is remembered per row, so each recomposition reuses the same lambda,
            // and a new one is built only when the row changes.
            val onNameChange = remember(row) { { value: String -> updateObjectName(row, value) } }
            HintField(name, onNameChange, row.nameHint, false)
        }

        // object and position, and where the position comes from
        Column(modifier = Modifier.width(spacings[2]).padding(horizontal = 4.dp)) {
            // A position carried by the companion frame locks the object name field.
            val isLocked = frame?.position != null
            HintTooltip("A name SIMBAD knows (M 31, IC 1396). Leave blank to use the RA/Dec in a FITS, XISF or .wcs file beside the image, if any.") {
                objectNameField(row, isLocked)
            }
            HintTooltip("For when SIMBAD is down: the image's center, J2000. RA in hours (5 35 17 or 5.588), Dec in degrees (-5 23 28 or -5.39). Both or neither; it wins over the object's position.") {
                raDecFields(row)
            }
            // The source note follows the same order of precedence as the plan: typed RA/Dec
            // first, then SIMBAD, then the file. When none applies, no note is shown.
            if (plan.usesTypedRaDec) {
                SubtitleText("your RA/Dec, J2000")
            } else if (plan.simbadPosition != null) {
                SubtitleText("SIMBAD, looked up once at posting, then stored")
            } else if (plan.filePosition != null) {
                SubtitleText(
                    PostTexts.fileSourceNote(
                        if (row.inputState.positionDeg == null) frame?.path?.fileName?.toString() else null,
                    ),
                )
            }
        }

        // free-text label and imaging system
        Column(modifier = Modifier.width(spacings[3]).padding(horizontal = 4.dp)) {
            HintTooltip("A free-text label. Pick an imaging system to also fill the scale from its optics.") {
                freeTextField(row)
            }
            val systemName = row.inputState.system?.name
            val onSystemChange = remember(row) { { system: PostSystem -> chooseSystem(row, system) } }
            SystemPicker(systemName, systems, onSystemChange)
        }

        // image scale, unless the image brings its own WCS
        Column(modifier = Modifier.width(spacings[4]).padding(horizontal = 4.dp)) {
            // An image with its own WCS is placed by it, so the scale fields are replaced by a
            // note.
            if (plan.wcsStatus == WcsStatus.OWN_WCS) {
                SubtitleText("not needed: placed by its own WCS")
            } else {
                ScaleFields(row, plan)
            }
        }

        // observing dates
        Column(modifier = Modifier.width(spacings[5]).padding(horizontal = 4.dp)) {
            HintTooltip("The first and last night, as dates like 2026-08-30. Optional.") {
                renderPostRow(frame, row)
            }
        }

        // resolution status
        Column(modifier = Modifier.width(spacings[6]).padding(horizontal = 4.dp)) {
            val (status, detail) = PostTexts.solveStatus(
                plan,
                row.inputState.positionDeg != null,
            )
            Text(
                status,
                color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.labelLarge,
            )
            detail?.let { SubtitleText(it) }
            plan.problems.forEach {
                SubtitleText(it, isError = true)
            }
            // Solving is offered only for a plannable row whose image dimensions were read.
            if (plan.isPlannable && choice?.width != null) {
                HintTooltip("Ask astrometry.net to solve this image if ASTAP can't (nor PixInsight offline, when it is set up). It uploads a small version of the gallery copy.") {
                    renderSolveOption(row)
                }
            }
        }
    }

    // The card sits outside the Row, so it spans beneath all seven columns instead of taking one.
    if (row.isDirty) {
        val labelText = PostTexts.solvePrompt(plan.title)
        val subtitleText = PostTexts.uploadNote(plan)
        ChoiceCard(
            labelText,
            subtitleText,
            "Upload if needed",
            busy = false,
            onOpen = remember(row) { { openPanel(row) } },
            onClose = remember(row) { { closePanel(row) } },
        )
    }
}
