/*
 * Builds a desktop dialog where the user gathers image files by drag and drop or a file picker,
 * edits per-image posting details in a table, and hands the finished requests to onPost. All rows
 * live in one SnapshotStateList of ImageFile, created once from the initial seeds. A launched
 * effect per row reads the file's dimensions, orientation and sibling metadata, and every row
 * re-derives its PostRowPlan from its current inputState on each recomposition. Edits never change
 * fields in place: each one replaces inputState with a copy. The isDirty and isReady flags carry
 * the online-solve consent card and the consent itself. On Post, only plannable rows are turned
 * into PostRequests, and onPost runs before onDismiss closes the dialog.
 */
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
import com.taldarix.nightfront.skymap.SiblingHints
import com.taldarix.nightfront.skymap.PostRowInput
import com.taldarix.nightfront.skymap.PostSystem
import com.taldarix.nightfront.ui.components.ColumnHeader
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
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import com.taldarix.nightfront.skymap.PostRowPlan
import com.taldarix.nightfront.skymap.ScaleSource
import com.taldarix.nightfront.ui.components.HoverTip
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.runtime.MutableState
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.sp
import com.taldarix.nightfront.ui.openFiles
import java.awt.Dimension
import java.awt.GraphicsEnvironment
import java.awt.KeyboardFocusManager
import java.awt.Toolkit
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.draganddrop.dragAndDropTarget
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.draganddrop.DragAndDropTarget
import androidx.compose.ui.window.DialogWindowScope
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke

/** Image file extensions the dialog accepts. */
private val SUPPORTED_EXTENSIONS = setOf("jpg", "jpeg", "png", "tif", "tiff")

/** Table column widths in dp. */
private val spacings = PostTexts.columnWidths.map { it.dp }

/** True for a supported image that exists as a regular file. */
private fun isSupportedImage(path: Path): Boolean {
    // isRegularFile is false for directories and missing paths, so a dropped folder is skipped
    // rather than searched for images.
    if (!Files.isRegularFile(path)) return false
    // The extension is the text after the last dot, lowercased, so "M31.JPG" passes as "jpg". A
    // name without a dot has no extension and is rejected.
    val extension = path.fileName.toString().substringAfterLast('.', "").lowercase()
    return extension in SUPPORTED_EXTENSIONS
}

/** Dimensions, byte size, type, EXIF orientation and the scale-solve source
 *  of one file. The decoder and the file size are read best effort: an
 *  unreadable file leaves the dimensions and the scale source null and the
 *  size 0. */
internal fun readImageFileInfo(path: Path): ImageFileInfo {
    // Any decoder failure turns into null here instead of propagating. The pair's first and second
    // are later used as width and height.
    val size = runCatching { ImageFileLoader(path).size() }.getOrNull()
    val extension = path.fileName.toString().substringAfterLast('.', "").lowercase()
    // If the size cannot be read, the reported byte count is 0 and the row still shows.
    val bytes = runCatching { Files.size(path) }.getOrNull() ?: 0L
    // Anything other than jpg, jpeg or png is labelled TIFF, including an extension outside the
    // supported set if this is called directly.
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
    // The sibling lookup needs the decoded width and height, so an unreadable image gets no
    // metadata and therefore no header position, scale or date hints.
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
    // remember has no keys, so the list is seeded from initial only on first composition; a later
    // change to initial does not reach an open dialog. Each seed keeps its own input rather than
    // the template.
    val images = remember {
        mutableStateListOf<ImageFile>().also { start -> start += initial.map { ImageFile(it.path, it.input) } }
    }
    // Holds the folder PostFolders.rememberFolderOf returned after the last browse; pickImages
    // reads it back as the picker's start directory.
    val selectedPath = remember { mutableStateOf<Path?>(null) }
    // Reads the file info of each image once per image.
    for (image in images) {
        // Keyed by the row object at this loop position. The job restarts when a different image
        // lands at this position, for example after an earlier row is removed, and it is cancelled
        // when the list shrinks past it.
        LaunchedEffect(image) { SolveJob(image).runOn(this) }
    }
    // Dropped files are added to the image set.
    val dropListener = remember {
        // An AWT listener for files dropped on the window itself. It is remembered so
        // DisposableEffect can remove the same instance it added.
        object : DropTargetAdapter() {
            override fun drop(event: DropTargetDropEvent) {
                // AWT requires acceptDrop before getTransferData; without it, reading the file
                // list throws.
                event.acceptDrop(DnDConstants.ACTION_COPY)
                @Suppress("UNCHECKED_CAST")
                val files = event.transferable.getTransferData(DataFlavor.javaFileListFlavor) as List<File>
                // Dropped paths go through the same filter as browsed ones: only supported,
                // regular, not-yet-listed files become rows.
                addNewImages(images, template, files.map { it.toPath() })
                event.dropComplete(true)
            }
        }
    }
    // Dialog size derived from the screen, fixed for the dialog's lifetime.
    val screenWidth = remember { PostTexts.widthFor(measureScreen { width }) }
    // Both sizes are measured once and kept for the dialog's lifetime. measureScreen gives null
    // when the screen query fails, and PostTexts decides the size from that null.
    val screenHeight = remember { PostTexts.heightFor(measureScreen { height }) }

    // A separate desktop window; closing it from the title bar goes straight to onDismiss, without
    // posting.
    DialogWindow(
        onCloseRequest = onDismiss,
        state = rememberDialogState(width = screenWidth.dp, height = screenHeight.dp),
        title = "Post images to the Sky gallery",
    ) {
        // Keyed on Unit, so the listener is attached once per window and detached when the dialog
        // leaves composition.
        DisposableEffect(Unit) {
            // The window is captured in a local so onDispose detaches the listener from the same
            // window it was added to.
            val window = window
            // dropTarget may be null, in which case nothing is attached and the Compose drop
            // target below still handles drops.
            window.dropTarget?.addDropTargetListener(dropListener)
            onDispose { window.dropTarget?.removeDropTargetListener(dropListener) }
        }
        // The content also gets a remembered FileDropListener built with the template or, without
        // one, a fresh PostRowInput, used as the Compose drag-and-drop target.
        PostImagesContent(
            images = images,
            template = template,
            notice = notice,
            startFolder = startFolder,
            selectedPath = selectedPath,
            systems = systems,
            onPost = onPost,
            onDismiss = onDismiss,
            dropTarget = remember { FileDropListener(images, template ?: PostRowInput()) },
        )
    }
}

/** Column header row of the posting table, using the table's column widths. */
@Composable
private fun HeaderRow() {
    // Uses the same spacings list as PostRowView, so headers line up with the cells. columnNames,
    // columnHints and columnWidths are indexed together and must have matching lengths.
    Row(Modifier.padding(vertical = 4.dp)) {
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
    // Only the last path segment is shown; two rows can show the same name, which sameImageCaption
    // then tells apart.
    val file = row.path.fileName.toString()
    val choice = row.choice
    // The plan is rebuilt from the row's current input on every recomposition, so status, problems
    // and sources always follow the latest edit.
    val plan = row.buildRecord()
    // frame is null both while the file info is still unread and when no matching sibling file was
    // found.
    val frame = choice?.metadata

    Row(
        modifier = Modifier.padding(vertical = 6.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // file name, what was read from it, and the remove button
        Column(modifier = Modifier.width(spacings[0]).padding(horizontal = 4.dp)) {
            Text(file, style = MaterialTheme.typography.bodyMedium)
            // Three states: choice null means the info job has not finished; width null means the
            // decoder failed; otherwise the size line and any notes are shown.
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
                // EXIF orientation 1 is upright; any other value gets a note, while non-JPEG files
                // are always reported as 1.
                if (choice.orientation != 1) {
                    SubtitleText(PostTexts.exifNote(choice.orientation))
                }
            }
            // Comes from PostTexts.findDuplicates over all rows, matched to this row by index.
            if (sameImageCaption != null) {
                SubtitleText(sameImageCaption)
            }
            // Zero content padding keeps the remove icon inside the narrow first column.
            TextButton(onClick = onRemove, contentPadding = PaddingValues(0.dp)) {
                Icon(Icons.Default.Close, contentDescription = "Remove")
            }
        }

        // the name the row is posted under
        Column(modifier = Modifier.width(spacings[1]).padding(horizontal = 4.dp)) {
            val name = row.inputState.title
            // remember(row) keeps one lambda per row, so the text field does not get a new
            // callback on every recomposition.
            val onNameChange = remember(row) { { value: String -> updateObjectName(row, value) } }
            // The file's base name is the placeholder, matching updateObjectName's rule that a
            // blank title posts under the file's name.
            HintField(name, onNameChange, row.baseName, false)
        }

        // object and position, and where the position comes from
        Column(modifier = Modifier.width(spacings[2]).padding(horizontal = 4.dp)) {
            // A sibling file with an RA locks the object field, because the file's position is
            // used instead of a lookup.
            val isLocked = frame?.ra != null
            HintTooltip("A name SIMBAD knows (M 31, IC 1396). Leave blank to use the RA/Dec in a FITS, XISF or .wcs file beside the image, if any.") {
                objectNameField(row, isLocked)
            }
            HintTooltip("For when SIMBAD is down: the image's center, J2000. RA in hours (5 35 17 or 5.588), Dec in degrees (-5 23 28 or -5.39). Both or neither; it wins over the object's position.") {
                raDecFields(row)
            }
            // Position source precedence as shown: typed RA/Dec first, then a SIMBAD object name,
            // then the position in the file header.
            if (plan.positionTyped) {
                SubtitleText("your RA/Dec, J2000")
            } else if (plan.objectName != null) {
                SubtitleText("SIMBAD, looked up once at posting, then stored")
            } else if (plan.headerPosition != null) {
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
            // chooseSystem writes both the system and its name into rigText, so the free-text
            // label changes when a system is picked.
            val onSystemChange = remember(row) { { system: PostSystem -> chooseSystem(row, system) } }
            SystemPicker(systemName, systems, onSystemChange)
        }

        // image scale, unless the image brings its own WCS
        Column(modifier = Modifier.width(spacings[4]).padding(horizontal = 4.dp)) {
            // Images that carry their own WCS need no scale, so the scale inputs are hidden rather
            // than disabled.
            if (plan.willPlaceBy == WcsStatus.OWN_WCS) {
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
            // solveStatus gets the plan plus whether the row already has a position in degrees,
            // and returns a status word and an optional detail line.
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
            // Each plan problem gets its own line in the error colour, below the status.
            plan.problems.forEach {
                SubtitleText(it, isError = true)
            }
            // The online-solve option appears only for rows that can be posted and whose image was
            // decoded.
            if (plan.isPlannable && choice?.width != null) {
                HintTooltip("Ask astrometry.net to solve this image if ASTAP can't (nor PixInsight offline, when it is set up). It uploads a small version of the gallery copy.") {
                    renderSolveOption(row)
                }
            }
        }
    }

    // isDirty here means the consent card is open. renderSolveOption opens it, openPanel grants
    // consent and closes it, and closePanel closes it without granting.
    if (row.isDirty) {
        val labelText = PostTexts.solvePrompt(plan.title)
        val subtitleText = PostTexts.uploadNote(plan)
        // The card's title and note come from the current plan, so they follow the title and
        // upload details as they are edited.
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

@Composable
private fun ScaleFields(row: ImageFile, plan: PostRowPlan) {
    // Sibling hints give the focal length and pixel size shown as placeholders when those fields
    // are blank.
    val hints = row.choice?.metadata
    // True when the plan takes its scale from the file header rather than from typed values or a
    // system.
    val headerScale = plan.scale.source == ScaleSource.FILE_HEADER
    val headerArcsec = plan.scale.arcsecPerPx
    // Placeholders show what will be used when a field is left blank.
    val scalePlaceholder = if (headerArcsec != null)
        "${FrameMetadataParser.formatNumber(headerArcsec)}″/px" else "″/px"
    // Without a sibling value, the placeholder falls back to the unit, "mm" or "µm".
    val focalPlaceholder = hints?.focalLengthMm?.let { FrameMetadataParser.formatNumber(it) } ?: "mm"
    val pixelPlaceholder = hints?.pixelSizeUm?.let { FrameMetadataParser.formatNumber(it) } ?: "µm"
    // A plain snapshot of the five scale texts, so ScaleCell and its cells need not know
    // ImageFile.
    val texts = ScaleTexts(
        scale = row.inputState.scaleText,
        focalLength = row.inputState.focalLengthText,
        pixelSize = row.inputState.pixelSizeText,
        binning = row.inputState.binningText,
        drizzle = row.inputState.drizzleText,
    )
    // All five scale inputs share one remembered callback and are told apart by ScaleField.
    val onEdit: (ScaleField, String) -> Unit = remember(row) {
        { field: ScaleField, value: String ->
            applyImagingField(row, field, value)
        }
    }
    // scaleFromFile is true only when the header is the source and the scale text is blank; for
    // example, a header scale of 1.2″/px with an empty field draws the dashed file-value guide.
    ScaleCell(
        texts = texts,
        onEdit = onEdit,
        scalePlaceholder = scalePlaceholder,
        focalPlaceholder = focalPlaceholder,
        pixelPlaceholder = pixelPlaceholder,
        scaleFromFile = headerScale && row.inputState.scaleText.isBlank(),
        scaleTip = "Arcseconds of sky per image pixel. Leave blank to use the picked " +
            "imaging system or the file's header.",
        note = plan.scale.note,
    )
}

@Composable
internal fun ScaleCell(
    texts: ScaleTexts,
    onEdit: (ScaleField, String) -> Unit,
    scalePlaceholder: String,
    focalPlaceholder: String,
    pixelPlaceholder: String,
    scaleFromFile: Boolean,
    scaleTip: String,
    note: String,
    problems: List<String> = emptyList(),
) {
    // The scale field sits on its own line above the note, and the optics inputs follow in one
    // row.
    HoverTip(text = scaleTip) {
        ScaleValueCell(texts, onEdit, scalePlaceholder, scaleFromFile)
    }
    // The note is always in the neutral colour; problems follow in error colour.
    SubtitleText(note, false)
    problems.forEach { problem -> SubtitleText(problem, true) }
    Row(
        horizontalArrangement = Arrangement.spacedBy(3.dp),
    ) {
        // Fixed widths keep four inputs in one line inside the scale column.
        val opticsCellWidth = Modifier.width(56.dp)
        val smallCellWidth = Modifier.width(48.dp)
        HoverTip(text = "Focal length in millimeters (with the reducer, if any).") {
            FocalLengthCell(texts, onEdit, focalPlaceholder, opticsCellWidth)
        }
        HoverTip(text = "Camera pixel size in micrometers, before binning.") {
            PixelSizeCell(texts, onEdit, pixelPlaceholder, opticsCellWidth)
        }
        HoverTip(text = "Binning, a whole number (1 = none). Multiplies the pixel size.") {
            BinningCell(texts, onEdit, smallCellWidth)
        }
        HoverTip(text = "Drizzle factor (1 = none). Divides the scale.") {
            DrizzleCell(texts, onEdit, smallCellWidth)
        }
    }
}

@Composable
internal fun SystemPicker(
    selectedLabel: String?,
    systems: List<PostSystem>,
    onPick: (PostSystem) -> Unit,
) {
    // With no systems configured, nothing is drawn, not even the button.
    if (systems.isEmpty()) return
    // Each picker keeps its own open flag; picking a system or dismissing the menu closes it.
    val expanded = remember { mutableStateOf(false) }
    Box {
        TextButton(onClick = { expanded.value = true }, contentPadding = PaddingValues(0.dp)) {
            Text(
                text = selectedLabel?.let { "Imaging system: $it" } ?: "Imaging system…",
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        // Tapping outside closes the menu without calling onPick, so the row keeps its current
        // system.
        DropdownMenu(expanded = expanded.value, onDismissRequest = { expanded.value = false }) {
            systems.forEach { system ->
                DropdownMenuItem(
                    text = { Text(system.name, style = MaterialTheme.typography.labelMedium) },
                    onClick = {
                        onPick(system)
                        expanded.value = false
                    },
                )
            }
        }
    }
}

/**
 * Font size in sp for text typed into every HintField.
 */
internal const val POST_BODY_PX = 13

@Composable
internal fun SubtitleText(text: String, isError: Boolean = false, warn: Boolean = false) {
    Text(
        text = text,
        color = when {
            // isError is checked first, so the error colour wins over warn.
            isError -> MaterialTheme.colorScheme.error
            // isError takes precedence when both flags are set.
            warn -> MaterialTheme.colorScheme.tertiary
            else -> MaterialTheme.colorScheme.onSurfaceVariant
        },
        style = MaterialTheme.typography.bodySmall,
    )
}

@Composable
private fun HintField(
    value: String,
    onChange: (String) -> Unit,
    placeholder: String,
    fromFile: Boolean,
    modifier: Modifier = Modifier,
    mono: Boolean = false,
    enabled: Boolean = true,
) {
    // Colour of the guide drawn behind the field; stronger when the value came from the file.
    val valueColor =
        if (fromFile) {
            // A value read from the file gets the primary colour; a typed or empty field gets the
            // outline colour.
            MaterialTheme.colorScheme.primary
        } else {
            MaterialTheme.colorScheme.outline
        }
    // Monospace is requested for the RA/Dec and optics cells so digits line up.
    val font =
        TextStyle(
            color = MaterialTheme.colorScheme.onSurface,
            fontSize = POST_BODY_PX.sp,
            fontFamily = if (mono) FontFamily.Monospace else FontFamily.Default,
        )
    val cursor = SolidColor(MaterialTheme.colorScheme.primary)
    // Keyed on colour and flag, so the draw lambda passed to drawBehind is replaced only when the
    // guide's look changes.
    val guides =
        remember(
            valueColor,
            fromFile,
        ) {
            { scope: DrawScope -> drawGuideLine(valueColor, fromFile, scope) }
        }
    // Modifier order matters: the guide is drawn over the full clipped bounds, and padding applies
    // only to the text inside it.
    BasicTextField(
        value = value,
        onValueChange = onChange,
        modifier =
            modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(4.dp))
                .drawBehind(guides)
                .padding(horizontal = 6.dp, vertical = 5.dp),
        textStyle = font,
        singleLine = true,
        enabled = enabled,
        cursorBrush = cursor,
        decorationBox = { inner ->
            hintField(value, fromFile, placeholder, font, inner)
        },
    )
}

/**
 * Returns the usable size of the screen under the focused window: its bounds minus insets such as
 * a taskbar. For example, 1920×1080 with a 40 px bottom bar gives 1920×1040. Any exception yields
 * null.
 */
private fun measureScreen(block: Dimension.() -> Int): Int? =
    runCatching {
        // With no focused window, the default screen's configuration is used instead.
        val window =
            KeyboardFocusManager
                .getCurrentKeyboardFocusManager()
                ?.activeWindow
                ?.graphicsConfiguration
                ?: GraphicsEnvironment.getLocalGraphicsEnvironment().defaultScreenDevice.defaultConfiguration
        // Insets may be zero on each side, in which case the full screen bounds are used.
        val bar = Toolkit.getDefaultToolkit().getScreenInsets(window)
        // The bounds of the chosen screen configuration in desktop coordinates; only their width
        // and height are used.
        val itemSize = window.bounds
        block(
            Dimension(
                itemSize.width - bar.left - bar.right,
                itemSize.height - bar.top - bar.bottom,
            ),
        )
    }.getOrNull()

/**
 * Gives the same value as the width block passed to measureScreen.
 */
private fun Dimension.screenWidth(): Int = width

/**
 * Gives the same value as the height block passed to measureScreen.
 */
private fun Dimension.screenHeight(): Int = height

/**
 * Exposes Path state as a File for the file-picker helpers; a null on either side stays null.
 */
private var MutableState<Path?>.file: File?
    get() = value?.toFile()
    set(value) { this.value = value?.toPath() }

/**
 * Reads and writes the Boolean state directly; writeFlag goes through it.
 */
private var MutableState<Boolean>.flag: Boolean
    get() = value
    set(value) { this.value = value }

/**
 * The folder is remembered before the rows are added, so the next browse starts there even if
 * every chosen file is rejected.
 */
private fun importFiles(
    folderState: MutableState<Path?>,
    images: MutableList<ImageFile>,
    template: PostRowInput?,
    files: List<File>,
) {
    // rememberFolderOf receives all chosen files and decides which folder to keep.
    folderState.file = PostFolders.rememberFolderOf(files)
    addNewImages(images, template, files.map { it.toPath() })
}

private fun pickImages(
    editingPath: Path?,
    folderState: MutableState<Path?>,
    images: MutableList<ImageFile>,
    template: PostRowInput?,
) {
    // The start directory is chosen by PostFolders.firstDirectory from the last browsed folder and
    // then the editing path.
    openFiles(
        null,
        startDir = PostFolders.firstDirectory(folderState.file, editingPath?.toFile()),
        onResult = { importFiles(folderState, images, template, it) },
    )
}

/**
 * Removes by equality, so the first element equal to image is removed.
 */
private fun removeImage(images: MutableList<ImageFile>, image: ImageFile) {
    images.remove(image)
}

/**
 * Turns each given row into a request and hands the whole list over in one call.
 */
private fun submitImages(
    images: List<ImageFile>,
    onSubmit: (List<PostRequest>) -> Unit,
    onDone: () -> Unit,
) {
    // toPost gets the path, the rebuilt plan, the sibling metadata and the consent flag. Its hints
    // and consent are then copied onto the request, with consent sent as true or as null, never
    // false.
    onSubmit(
        images.map { image ->
            val record = image.buildRecord()
            // The gallery takes the post's solve hints and online-solve consent on the request itself.
            FrameMetadataParser.toPost(
                image.path,
                record,
                image.choice?.metadata,
                image.isReady,
            ).let { post ->
                post.request.copy(
                    hintRaDeg = post.hints.raDeg, hintDecDeg = post.hints.decDeg,
                    hintScaleArcsecPerPx = post.hints.scaleArcsecPerPx,
                    solveOnlineIfAstapFails = post.solveOnlineIfAstapFails.takeIf { it },
                )
            }
        },
    )
    // Runs only after onSubmit returns, so the caller has the requests before the dialog closes.
    onDone()
}

/**
 * Duplicates are matched on absolute, normalized paths, so "./a.jpg" and "a.jpg" in the working
 * directory count as one file. Because into grows inside the loop, repeats within the same batch
 * are skipped too.
 */
internal fun addNewImages(
    into: MutableList<ImageFile>,
    template: PostRowInput?,
    candidates: List<Path>,
) {
    candidates.forEach { path ->
        if (isSupportedImage(path) &&
            into.none { it.path.toAbsolutePath().normalize() == path.toAbsolutePath().normalize() }
        ) {
            // Each new row starts from the template's input, or from a default PostRowInput when
            // there is none.
            into += ImageFile(path, template ?: PostRowInput())
        }
    }
}

/**
 * The label text depends only on the number of rows.
 */
@Composable
private fun RowScope.countImages(images: List<ImageFile>) {
    Text(PostTexts.postLabel(images.size))
}

/** Content of the post dialog: a drop area, the table of pending images and the Cancel / Post row. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun DialogWindowScope.PostImagesContent(
    images: SnapshotStateList<ImageFile>,
    dropTarget: DragAndDropTarget,
    notice: String?,
    startFolder: Path?,
    template: PostRowInput?,
    selectedPath: MutableState<Path?>,
    systems: List<PostSystem>,
    onDismiss: () -> Unit,
    onPost: (List<PostRequest>) -> Unit,
) {
    // Only images with a title and no problem in their fields can be posted.
    val ready = images.filter { it.buildRecord().isPlannable }
    // shouldStartDragAndDrop always returns true, so every drag session over the dialog goes to
    // dropTarget, which decides what to accept.
    Column(
        Modifier.fillMaxSize()
            .background(MaterialTheme.colorScheme.surface)
            .padding(16.dp)
            .dragAndDropTarget(shouldStartDragAndDrop = { true }, target = dropTarget)
    ) {
        Text("Post images to the Sky gallery", style = MaterialTheme.typography.titleLarge)
        Spacer(Modifier.height(6.dp))
        Text(
            "Dashed fields were read from the file (override any); images are solved in the background after Post.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
        notice?.let {
            Spacer(Modifier.height(6.dp))
            Text(it, color = MaterialTheme.colorScheme.secondary, style = MaterialTheme.typography.bodySmall)
        }
        Spacer(Modifier.height(10.dp))
        // A bordered strip that marks where to drop and holds the Browse button.
        Row(
            Modifier.fillMaxWidth()
                .border(1.dp, MaterialTheme.colorScheme.outlineVariant, RoundedCornerShape(6.dp))
                .padding(horizontal = 12.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                "Drop JPEG, PNG or TIFF files here (a FITS, XISF or .wcs beside one can supply its plate solution), or",
                style = MaterialTheme.typography.bodyMedium,
            )
            // startFolder serves as the editing path and selectedPath as the remembered folder for
            // firstDirectory.
            TextButton(onClick = { pickImages(startFolder, selectedPath, images, template) }) {
                Text("Browse…")
            }
        }
        Spacer(Modifier.height(8.dp))
        // One horizontal scroll state is shared by the header and the rows, so they slide
        // together.
        val tableScroll = rememberScrollState()
        // weight(1f) gives the table whatever height the header text and footer leave, keeping the
        // buttons visible.
        Column(Modifier.weight(1f)) {
            // The whole table scrolls sideways; only the rows below the header scroll vertically.
            Column(Modifier.weight(1f).horizontalScroll(tableScroll)) {
                HeaderRow()
                HorizontalDivider()
                // Only this inner column scrolls vertically, so the header stays in place.
                Column(Modifier.weight(1f).verticalScroll(rememberScrollState())) {
                    // One RowFacts per row in list order; the result is matched back by index, and
                    // getOrNull gives no caption when it is shorter.
                    val labels = PostTexts.findDuplicates(images.map {
                        PostTexts.RowFacts(it.path.fileName.toString(), it.choice?.width, it.choice?.height)
                    })
                    // Rows are drawn in list order, each followed by a divider; onRemove removes
                    // that row from the shared list.
                    images.forEachIndexed { index, image ->
                        PostRowView(image, systems, labels.getOrNull(index), onRemove = { images.remove(image) })
                        HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
                    }
                }
            }
        }
        Spacer(Modifier.height(8.dp))
        // The note takes the remaining width, which pushes the buttons to the right edge.
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(
                "Kept as a display copy (up to 8000 px, JPEG); your original is linked, never changed.",
                Modifier.weight(1f),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
            OutlinedButton(onClick = onDismiss) {
                Text("Cancel")
            }
            Spacer(Modifier.width(8.dp))
            // ready is filtered during composition, so Post hands over only plannable rows; the
            // other rows are left out without a warning.
            // onPost runs before onDismiss so the list is handed over before the dialog closes.
            Button(
                onClick = { submitImages(ready, onPost, onDismiss) },
                enabled = ready.isNotEmpty(),
            ) {
                // The count shows how many rows will be sent, not how many are listed.
                Text("Post (${ready.size})")
            }
        }
    }
}

/**
 * Each field maps to one text in the input. The whole input is replaced by a copy, never changed
 * in place.
 */
private fun applyImagingField(file: ImageFile, field: ScaleField, value: String) {
    val input: PostRowInput = when (field) {
        ScaleField.SCALE -> file.inputState.copy(scaleText = value)
        ScaleField.FOCAL_LENGTH -> file.inputState.copy(focalLengthText = value)
        ScaleField.PIXEL_SIZE -> file.inputState.copy(pixelSizeText = value)
        ScaleField.BINNING -> file.inputState.copy(binningText = value)
        ScaleField.DRIZZLE -> file.inputState.copy(drizzleText = value)
    }
    file.inputState = input
}

/**
 * Draws the same scale inputs as the scale column for a given row and plan.
 */
@Composable
private fun ImagingChoiceCell(file: ImageFile, plan: PostRowPlan) {
    ScaleFields(file, plan)
}

/**
 * The scale field fills its cell, and scaleFlag switches on the file-value guide.
 */
@Composable
private fun ScaleValueCell(texts: ScaleTexts, onChange: (ScaleField, String) -> Unit, label: String, scaleFlag: Boolean) {
    val text = texts.scale
    // Remembered on onChange, so the per-field lambda is rebuilt only when the shared callback
    // changes.
    val onText = remember(onChange) { { value: String -> onChange(ScaleField.SCALE, value) } }
    HintField(
        text,
        onText,
        label,
        scaleFlag,
        enabled = true,
    )
}

@Composable
private fun FocalLengthCell(texts: ScaleTexts, onChange: (ScaleField, String) -> Unit, label: String, modifier: Modifier) {
    val text = texts.focalLength
    val onText = remember(onChange) { { value: String -> onChange(ScaleField.FOCAL_LENGTH, value) } }
    // The two trailing arguments are the modifier width and monospace; the flag before them is
    // always false, so optics fields never show the file-value guide.
    HintField(
        text,
        onText,
        label,
        false,
        modifier,
        true,
    )
}

@Composable
private fun PixelSizeCell(texts: ScaleTexts, onChange: (ScaleField, String) -> Unit, label: String, modifier: Modifier) {
    val text = texts.pixelSize
    val onText = remember(onChange) { { value: String -> onChange(ScaleField.PIXEL_SIZE, value) } }
    // Same as the focal length cell, with the pixel size text and the sibling pixel-size
    // placeholder.
    HintField(
        text,
        onText,
        label,
        false,
        modifier,
        true,
    )
}

@Composable
private fun BinningCell(texts: ScaleTexts, onChange: (ScaleField, String) -> Unit, modifier: Modifier) {
    val text = texts.binning
    val onText = remember(onChange) { { value: String -> onChange(ScaleField.BINNING, value) } }
    // The short placeholder fits the 48 dp cell.
    HintField(
        text,
        onText,
        "bin",
        false,
        modifier,
        true,
    )
}

@Composable
private fun DrizzleCell(texts: ScaleTexts, onChange: (ScaleField, String) -> Unit, modifier: Modifier) {
    val text = texts.drizzle
    val onText = remember(onChange) { { value: String -> onChange(ScaleField.DRIZZLE, value) } }
    // Same shape as BinningCell, for the drizzle text.
    HintField(text, onText, "drz", false, modifier, true)
}

@Composable
private fun ImagingCellRow(
    texts: ScaleTexts,
    onChange: (ScaleField, String) -> Unit,
    scaleLabel: String,
    focalLengthLabel: String,
    pixelSizeLabel: String,
    scaleFlag: Boolean,
    firstNote: String,
    secondNote: String,
    items: List<String>
) {
    // Arguments are passed by position: the labels become the three placeholders, firstNote
    // becomes the tooltip, secondNote the note, and items the problem lines.
    ScaleCell(texts, onChange, scaleLabel, focalLengthLabel, pixelSizeLabel, scaleFlag, firstNote, secondNote, items)
}

@Composable
private fun SystemPickerPanel(selected: String, systems: List<PostSystem>, onSelect: (PostSystem?) -> Unit) {
    // A callback accepting PostSystem? is passed where PostSystem is expected, so a pick never
    // sends null through this path.
    SystemPicker(selected, systems, onSelect)
}

/** Opens the system picker menu. */
private fun openPicker(expanded: MutableState<Boolean>) {
    // Sets the open flag through writeFlag.
    writeFlag(expanded, true)
}

/** Button text of the system picker: the chosen system or a prompt. */
@Composable
private fun RowScope.SystemPickerLabel(selected: String?) {
    // Both texts end with a small down-pointing triangle to suggest a menu.
    val label = selected?.let { "System: $it \u25be" } ?: "Pick an imaging system \u25be"
    Text(label, fontSize = 12.sp)
}

/** Closes the system picker menu. */
private fun closePicker(expanded: MutableState<Boolean>) {
    // Clears the open flag through writeFlag.
    writeFlag(expanded, false)
}

@Composable
private fun SystemOptionLabel(system: PostSystem) {
    // A system without optics is marked, since it cannot supply a scale.
    Text(if (system.optics == null) "${system.name} (no optics set)" else system.name)
}

/** Menu entries of the system picker: a "none" entry followed by one entry per system. */
@Composable
private fun ColumnScope.SystemPickerItems(
    onSelect: (PostSystem?) -> Unit,
    systems: List<PostSystem>,
    expanded: MutableState<Boolean>
) {
    // The "(none)" entry sends null to clear the choice and then closes the menu.
    val onNone = remember(onSelect) {
        {
            onSelect(null)
            writeFlag(expanded, false)
        }
    }
    DropdownMenuItem(text = { Text("(none)") }, onClick = onNone)
    for (system in systems) {
        // Keyed on the callback and the system, so each entry keeps its own lambda across
        // recompositions.
        val onPick = remember(onSelect, system) {
            {
                onSelect(system)
                writeFlag(expanded, false)
            }
        }
        DropdownMenuItem(text = { SystemOptionLabel(system) }, onClick = onPick)
    }
}

@Composable
private fun SystemPickerMenu(selected: String, systems: List<PostSystem>, onSelect: (PostSystem?) -> Unit) {
    // Same delegation as SystemPickerPanel.
    SystemPicker(selected, systems, onSelect)
}

@Composable
private fun ImagingOptionRow(text: String, hasTrailing: Boolean, heavy: Boolean) {
    // hasTrailing is passed as isError and heavy as warn, so hasTrailing wins when both are set.
    SubtitleText(text, hasTrailing, heavy)
}

/** Draws a rounded outline, dashed when requested. */
private fun drawGuideLine(color: Color, dashed: Boolean, scope: DrawScope) {
    // 4 dp matches the field's clip shape, so the outline follows the clipped corners.
    val cornerRadius = CornerRadius(with(scope) { 4.dp.toPx() })
    val strokeWidth = with(scope) { 1.dp.toPx() }
    val dash = if (dashed) {
        // The pattern is 6 px drawn and 4 px gap, in pixels rather than dp.
        PathEffect.dashPathEffect(floatArrayOf(6.0f, 4.0f))
    } else {
        null
    }
    // With no size given, the rectangle covers the whole draw scope, which is the field's clipped
    // bounds.
    scope.drawRoundRect(
        color = color,
        cornerRadius = cornerRadius,
        style = Stroke(width = strokeWidth, pathEffect = dash),
    )
}

// Decoration around the inner text field: shows the single-line hint while the value is empty.
@Composable
private fun hintField(value: String, focused: Boolean, hint: String, style: TextStyle, content: @Composable () -> Unit) {
    // The hint and the inner field share one Box, so the hint sits under where the text starts.
    Box(contentAlignment = Alignment.TopStart) {
        if (value.isEmpty()) {
            val hintColor =
                if (focused) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.7f)
            // maxLines 1 keeps a long hint from growing the single-line field.
            Text(text = hint, color = hintColor, maxLines = 1, style = style)
        }
        content()
    }
}

private fun writeFlag(state: MutableState<Boolean>, value: Boolean) {
    // Writes through the flag extension property.
    state.flag = value
}

/** The row's title: blank posts it under the file's name. */
private fun updateObjectName(row: ImageFile, value: String) {
    // Only the title changes; the other inputs are copied unchanged.
    row.inputState = row.inputState.copy(title = value)
}

/** The object a position is looked up for; locked while the file beside the image gives one. */
@Composable
private fun objectNameField(row: ImageFile, isLocked: Boolean) {
    // isLocked both disables the field and marks it as read from the file, drawing the dashed
    // primary guide and the "RA/Dec from the file" placeholder.
    HintField(row.inputState.objectText, { row.inputState = row.inputState.copy(objectText = it) },
        if (isLocked) "RA/Dec from the file" else "e.g. M 31", isLocked, enabled = !isLocked)
}

@Composable
private fun raDecFields(row: ImageFile) {
    Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        // RA and Dec share the row equally by weight and use monospace.
        HintField(row.inputState.raText, { row.inputState = row.inputState.copy(raText = it) }, "RA h m s", false,
            Modifier.weight(1f), mono = true)
        HintField(row.inputState.decText, { row.inputState = row.inputState.copy(decText = it) }, "Dec ° ′ ″", false,
            Modifier.weight(1f), mono = true)
    }
}

/** The rig label; picking a system also sets it, so the post carries that system's id. */
@Composable
private fun freeTextField(row: ImageFile) {
    // Typing here changes only the label; the stored system stays as picked.
    HintField(row.inputState.rigText, { row.inputState = row.inputState.copy(rigText = it) }, "free text", false)
}

private fun chooseSystem(row: ImageFile, system: PostSystem) {
    // Sets the label to the system's name and stores the system in one copy, so the two stay in
    // step.
    row.inputState = row.inputState.copy(rigText = system.name, system = system)
}

/** The first and last night; the first is read from the file's header when left blank. */
@Composable
private fun renderPostRow(frame: SiblingHints?, row: ImageFile) {
    Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        // The first-night placeholder is the header's DATE-OBS value when there is one, and it is
        // marked as read from the file only while the field is blank.
        HintField(row.inputState.capturedFromText, { row.inputState = row.inputState.copy(capturedFromText = it) },
            frame?.dateObs ?: "from", frame?.dateObs != null && row.inputState.capturedFromText.isBlank(), Modifier.weight(1f))
        HintField(row.inputState.capturedToText, { row.inputState = row.inputState.copy(capturedToText = it) },
            "to", false, Modifier.weight(1f))
    }
}

/** Asks before the row may be solved online (the card below the row); once granted, offers to take it back. */
@Composable
private fun renderSolveOption(row: ImageFile) {
    // When consent is on, a click withdraws it at once; when it is off, the click only opens the
    // consent card, and consent is granted there.
    TextButton(onClick = { if (row.isReady) row.isReady = false else row.isDirty = true }, contentPadding = PaddingValues(0.dp)) {
        Text(if (row.isReady) "Online solve if needed: on" else "Solve online if needed…", style = MaterialTheme.typography.labelSmall)
    }
}

private fun openPanel(row: ImageFile) {
    // Accepting the card grants consent and closes the card in one step.
    row.isReady = true
    row.isDirty = false
}

private fun closePanel(row: ImageFile) {
    // Declining closes the card and leaves isReady as it was.
    row.isDirty = false
}
