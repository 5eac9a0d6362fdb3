package com.taldarix.nightfront.ui.sky

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.width
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.taldarix.nightfront.skymap.FrameMetadataParser
import com.taldarix.nightfront.skymap.PostRowPlan
import com.taldarix.nightfront.skymap.PostSystem
import com.taldarix.nightfront.skymap.ScaleSource
import com.taldarix.nightfront.ui.components.HoverTip
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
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
import com.taldarix.nightfront.skymap.PostRowInput
import com.taldarix.nightfront.ui.openFiles
import java.awt.Dimension
import java.awt.GraphicsEnvironment
import java.awt.KeyboardFocusManager
import java.awt.Toolkit
import java.io.File
import java.nio.file.Path
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.draganddrop.dragAndDropTarget
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.draganddrop.DragAndDropTarget
import androidx.compose.ui.window.DialogWindowScope
import com.taldarix.nightfront.skymap.SkyCatalog
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke

@Composable
private fun ScaleFields(row: ImageFile, plan: PostRowPlan) {
    val hints = row.choice?.hints
    val headerScale = plan.scale.source == ScaleSource.FILE_HEADER
    // When the header gives no scale, the placeholder shows only the unit.
    val headerArcsec = plan.scale.arcsecPerPixel
    // Placeholders show what will be used when a field is left blank.
    val scalePlaceholder = if (headerArcsec != null)
        "${FrameMetadataParser.formatNumber(headerArcsec)}″/px" else "″/px"
    // Without a hint, the placeholder falls back to the bare unit.
    val focalPlaceholder = hints?.focalLengthMm?.let { FrameMetadataParser.formatNumber(it) } ?: "mm"
    val pixelPlaceholder = hints?.pixelSizeUm?.let { FrameMetadataParser.formatNumber(it) } ?: "µm"
    val texts = ScaleTexts(
        scale = row.inputState.scaleText,
        focal = row.inputState.focalLengthText,
        pixel = row.inputState.pixelSizeText,
        binning = row.inputState.binningText,
        drizzle = row.inputState.drizzleText,
    )
    // Keyed on row, so the same edit callback is reused while the row stays the same, and a new
    // one captures the new row when it changes.
    val onEdit: (ScaleField, String) -> Unit = remember(row) {
        { field: ScaleField, value: String ->
            row.applyImagingField(field, value)
        }
    }
    // The scale field is flagged as coming from the file only when the header supplied the scale
    // and the user has typed nothing. Any typed text overrides it.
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
    HoverTip(text = scaleTip) {
        ScaleInput(texts, onEdit, scalePlaceholder, scaleFromFile)
    }
    SubtitleText(note, false)
    // Each problem gets its own line after the note.
    problems.forEach { problem -> SubtitleText(problem, true) }
    Row(
        horizontalArrangement = Arrangement.spacedBy(3.dp),
    ) {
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
    // With no systems there is nothing to pick, so the picker is not drawn at all.
    if (systems.isEmpty()) return
    // The open state is not keyed on systems, so it survives changes to the list.
    val expanded = remember { mutableStateOf(false) }
    Box {
        TextButton(onClick = { expanded.value = true }, contentPadding = PaddingValues(0.dp)) {
            Text(
                text = selectedLabel?.let { "Imaging system: $it" } ?: "Imaging system…",
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        // Both dismissing and picking close the menu. A pick calls onPick before closing.
        DropdownMenu(expanded = expanded.value, onDismissRequest = { expanded.value = false }) {
            systems.forEach { system ->
                DropdownMenuItem(
                    text = { Text(system.label, style = MaterialTheme.typography.labelMedium) },
                    onClick = {
                        onPick(system)
                        expanded.value = false
                    },
                )
            }
        }
    }
}

internal const val POST_BODY_PX = 13

internal val spacings = listOf(12.dp, 8.dp, 6.dp, 16.dp)

@Composable
internal fun SubtitleText(text: String, isError: Boolean = false, warn: Boolean = false) {
    Text(
        text = text,
        color = when {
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
) {
    // Colour of the guide drawn behind the field; stronger when the value came from the file.
    val valueColor =
        if (fromFile) {
            MaterialTheme.colorScheme.primary
        } else {
            MaterialTheme.colorScheme.outline
        }
    val font =
        TextStyle(
            color = MaterialTheme.colorScheme.onSurface,
            fontSize = POST_BODY_PX.sp,
            fontFamily = if (mono) FontFamily.Monospace else FontFamily.Default,
        )
    val cursor = SolidColor(MaterialTheme.colorScheme.primary)
    // Keyed on colour and fromFile, so drawBehind keeps the same lambda across recompositions
    // until one of them changes.
    val guides =
        remember(
            valueColor,
            fromFile,
        ) {
            { scope: DrawScope -> drawGuideLine(valueColor, fromFile, scope) }
        }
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
        cursorBrush = cursor,
        decorationBox = { inner ->
            hintField(value, fromFile, placeholder, font, inner)
        },
    )
}

/**
 * Any exception from the AWT lookups or from block yields null instead of propagating.
 */
private fun measureScreen(block: (Dimension) -> Int): Int? =
    runCatching {
        // When no window has keyboard focus, the default screen's configuration is used instead.
        val window =
            KeyboardFocusManager
                .getCurrentKeyboardFocusManager()
                ?.activeWindow
                ?.graphicsConfiguration
                ?: GraphicsEnvironment.getLocalGraphicsEnvironment().defaultScreenDevice.defaultConfiguration
        // Screen insets such as a taskbar are subtracted, so a 1920x1080 screen with a 40 px
        // bottom bar gives 1920x1040.
        val bar = Toolkit.getDefaultToolkit().getScreenInsets(window)
        val itemSize = window.bounds
        block(
            Dimension(
                itemSize.width - bar.left - bar.right,
                itemSize.height - bar.top - bar.bottom,
            ),
        )
    }.getOrNull()

private fun Dimension.screenWidth(): Int = width

private fun Dimension.screenHeight(): Int = height

private var MutableState<File>.file: File
    get() = value
    set(value) { this.value = value }

private var MutableState<Boolean>.flag: Boolean
    get() = value
    set(value) { this.value = value }

private fun importFiles(
    folderState: MutableState<File>,
    images: MutableList<ImageFile>,
    template: PostRowInput?,
    files: List<File>,
) {
    // The folder is remembered before filtering, so it updates even when no image ends up added.
    folderState.file = PostFolders.rememberFolderOf(files)
    addNewImages(images, template, files.map { it.toPath() })
}

private fun pickImages(
    editingPath: Path?,
    folderState: MutableState<File>,
    images: MutableList<ImageFile>,
    template: PostRowInput?,
) {
    openFiles(
        null,
        currentFile = PostFolders.firstDirectory(folderState.file, editingPath?.toFile()),
        onOpened = { importFiles(folderState, images, template, it) },
    )
}

private fun removeImage(images: MutableList<ImageFile>, image: ImageFile) {
    images.remove(image)
}

private fun submitImages(
    images: List<ImageFile>,
    onSubmit: (List<SolveRequest>) -> Unit,
    onDone: () -> Unit,
) {
    onSubmit(
        images.map { image ->
            val record = image.buildRecord()
            FrameMetadataParser.buildSolveRequest(
                image.path,
                record,
                image.choice?.field,
                image.isReady,
            )
        },
    )
    // onDone runs only after onSubmit returns, and is skipped if onSubmit throws. An empty image
    // list still submits an empty batch and then calls onDone.
    onDone()
}

private fun addNewImages(
    into: MutableList<ImageFile>,
    template: PostRowInput?,
    candidates: List<Path>,
) {
    // Paths are compared in absolute, normalized form, so "dir/./a.png" and "dir/a.png" count as
    // one. Because into grows inside the loop, a path repeated within candidates is also added
    // only once. Unsupported files are dropped without notice.
    candidates.forEach { path ->
        if (isSupportedImage(path) &&
            into.none { it.path.toAbsolutePath().normalize() == path.toAbsolutePath().normalize() }
        ) {
            // Without a template, each image starts from a default PostRowInput.
            into += ImageFile(path, template ?: PostRowInput())
        }
    }
}

@Composable
private fun RowScope.countImages(images: List<ImageFile>) {
    Text(PostTexts.postLabel(images.size))
}

/** Content of the post dialog: a drop area, the table of pending images and the Cancel / Post row. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun DialogWindowScope.PostImagesContent(
    images: SnapshotStateList<PendingImage>,
    dropTarget: DragAndDropTarget,
    note: String?,
    lastDirectory: Path?,
    catalog: SkyCatalog,
    directoryState: MutableState<Path?>,
    targets: List<SkyTarget>,
    onDismiss: () -> Unit,
    onPost: (List<PendingImage>) -> Unit,
) {
    // Only images with a known target and complete fields can be posted.
    val ready = images.filter { it.target?.id != null && it.metadata.isComplete }
    // The drop target covers the whole dialog and accepts every drag session, so any choice of
    // which files to take has to happen in dropTarget.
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
        // The spacer sits inside let so no gap is left when there is no note.
        note?.let {
            Spacer(Modifier.height(6.dp))
            Text(it, color = MaterialTheme.colorScheme.secondary, style = MaterialTheme.typography.bodySmall)
        }
        Spacer(Modifier.height(10.dp))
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
            TextButton(onClick = { browseForImages(lastDirectory, directoryState, images, catalog) }) {
                Text("Browse…")
            }
        }
        Spacer(Modifier.height(8.dp))
        val tableScroll = rememberScrollState()
        // weight(1f) makes the table take only the height that is left, which keeps the Cancel /
        // Post row on screen.
        Column(Modifier.weight(1f)) {
            // The whole table scrolls sideways; only the rows below the header scroll vertically.
            Column(Modifier.weight(1f).horizontalScroll(tableScroll)) {
                ImageTableHeader()
                HorizontalDivider()
                Column(Modifier.weight(1f).verticalScroll(rememberScrollState())) {
                    // Labels are built from the whole list in one call rather than row by row, so
                    // a row's label can depend on the other rows. getOrNull passes null to any row
                    // the result has no entry for.
                    val labels = RowLabels.labels(images.map {
                        RowLabels.Entry(it.path.fileName.toString(), it.target?.id, it.target?.name)
                    })
                    images.forEachIndexed { index, image ->
                        PendingImageRow(image, targets, labels.getOrNull(index), onRemove = { images.remove(image) })
                        HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
                    }
                }
            }
        }
        Spacer(Modifier.height(8.dp))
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
            // ready is filtered during composition, so Post hands over only rows that already have
            // a target id and complete metadata; the other rows are left out without a warning.
            // onPost runs before onDismiss so the list is handed over before the dialog closes.
            Button(
                onClick = {
                    onPost(ready)
                    onDismiss()
                },
                enabled = ready.isNotEmpty(),
            ) {
                // The count covers only ready rows. For example, 5 rows with 2 incomplete show
                // "Post (3)".
                Text("Post (${ready.size})")
            }
        }
    }
}

private fun applyImagingField(file: ImageFile, field: ScaleField, value: String) {
    // Each branch copies the current input and replaces exactly one text field; the other fields
    // carry over unchanged.
    val input: PostRowInput = when (field) {
        ScaleField.SCALE -> file.inputState.copy(scaleText = value)
        ScaleField.FOCAL_LENGTH -> file.inputState.copy(focalLengthText = value)
        ScaleField.PIXEL_SIZE -> file.inputState.copy(pixelSizeText = value)
        ScaleField.BINNING -> file.inputState.copy(binningText = value)
        ScaleField.DRIZZLE -> file.inputState.copy(drizzleText = value)
    }
    // The row input is replaced as a whole object rather than edited in place.
    file.inputState = input
}

@Composable
private fun ImagingChoiceCell(file: ImageFile, plan: PostRowPlan) {
    ScaleFields(file, plan)
}

@Composable
private fun ScaleValueCell(texts: ScaleTexts, onChange: (ScaleField, String) -> Unit, label: String, scaleFlag: Boolean) {
    val text = texts.scale
    // Remembered per onChange, so the field keeps the same callback across recompositions and gets
    // a new one only when onChange changes.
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
    ScaleCell(texts, onChange, scaleLabel, focalLengthLabel, pixelSizeLabel, scaleFlag, firstNote, secondNote, items)
}

@Composable
private fun SystemPickerPanel(selected: String, systems: List<PostSystem>, onSelect: (PostSystem?) -> Unit) {
    SystemPicker(selected, systems, onSelect)
}

/** Opens the system picker menu. */
private fun openPicker(expanded: MutableState<Boolean>) {
    writeFlag(expanded, true)
}

/** Button text of the system picker: the chosen system or a prompt. */
@Composable
private fun RowScope.SystemPickerLabel(selected: String?) {
    // A null selection shows the prompt; both texts end with a small down-pointing triangle.
    val label = selected?.let { "System: $it \u25be" } ?: "Pick an imaging system \u25be"
    Text(label, fontSize = 12.sp)
}

/** Closes the system picker menu. */
private fun closePicker(expanded: MutableState<Boolean>) {
    writeFlag(expanded, false)
}

@Composable
private fun SystemOptionLabel(system: PostSystem) {
    // A system with null optics is still listed, and its label notes that no optics are set.
    Text(if (system.optics == null) "${system.name} (no optics set)" else system.name)
}

/** Menu entries of the system picker: a "none" entry followed by one entry per system. */
@Composable
private fun ColumnScope.SystemPickerItems(
    onSelect: (PostSystem?) -> Unit,
    systems: List<PostSystem>,
    expanded: MutableState<Boolean>
) {
    val onNone = remember(onSelect) {
        {
            // Selecting "(none)" reports null, so callers must accept a cleared selection.
            onSelect(null)
            writeFlag(expanded, false)
        }
    }
    DropdownMenuItem(text = { Text("(none)") }, onClick = onNone)
    for (system in systems) {
        // Keyed on the system as well as the callback, so each entry's click lambda stays bound to
        // its own system even if the list is reordered or changes.
        val onPick = remember(onSelect, system) {
            {
                // The selection is reported before the menu is closed, for both this entry and the
                // "(none)" entry.
                onSelect(system)
                writeFlag(expanded, false)
            }
        }
        DropdownMenuItem(text = { SystemOptionLabel(system) }, onClick = onPick)
    }
}

@Composable
private fun SystemPickerMenu(selected: String, systems: List<PostSystem>, onSelect: (PostSystem?) -> Unit) {
    SystemPicker(selected, systems, onSelect)
}

@Composable
private fun ImagingOptionRow(text: String, hasTrailing: Boolean, heavy: Boolean) {
    SubtitleText(text, hasTrailing, heavy)
}

/** Draws a rounded outline, dashed when requested. */
private fun drawGuideLine(color: Color, dashed: Boolean, scope: DrawScope) {
    // The corner radius and stroke width are given in dp and converted to pixels with the scope's
    // density.
    val cornerRadius = CornerRadius(with(scope) { 4.dp.toPx() })
    val strokeWidth = with(scope) { 1.dp.toPx() }
    val dash = if (dashed) {
        // Intervals are raw pixels, not dp: 6 px drawn, 4 px gap at any density, while the corner
        // radius and stroke width scale (at density 2, radius 8 px and stroke 2 px).
        PathEffect.dashPathEffect(floatArrayOf(6.0f, 4.0f))
    } else {
        null
    }
    scope.drawRoundRect(
        color = color,
        cornerRadius = cornerRadius,
        style = Stroke(width = strokeWidth, pathEffect = dash),
    )
}

// Decoration around the inner text field: shows the single-line hint while the value is empty.
@Composable
private fun hintField(value: String, focused: Boolean, hint: String, style: TextStyle, content: @Composable () -> Unit) {
    Box(contentAlignment = Alignment.TopStart) {
        if (value.isEmpty()) {
            val hintColor =
                if (focused) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.7f)
            Text(text = hint, color = hintColor, maxLines = 1, style = style)
        }
        content()
    }
}
