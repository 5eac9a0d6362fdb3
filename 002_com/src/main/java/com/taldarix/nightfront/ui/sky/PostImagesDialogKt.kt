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
