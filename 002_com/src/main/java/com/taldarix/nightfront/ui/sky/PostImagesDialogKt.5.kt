package com.taldarix.nightfront.ui.sky

import androidx.compose.b.f.ColumnScope
import androidx.compose.b.f.RowScope
import androidx.compose.d.Composable
import androidx.compose.d.MutableState
import androidx.compose.d.remember
import androidx.compose.e.Modifier
import androidx.compose.e.g.CornerRadius
import androidx.compose.e.h.Color
import androidx.compose.e.h.PathEffect
import androidx.compose.e.h.b.DrawScope
import androidx.compose.e.h.b.Stroke
import androidx.compose.e.x.dp
import androidx.compose.e.x.sp
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import com.taldarix.nightfront.skymap.PostRowInput
import com.taldarix.nightfront.skymap.PostRowPlan
import com.taldarix.nightfront.skymap.PostSystem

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
