package com.taldarix.nightfront.ui.sky

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import com.taldarix.nightfront.astro.AngleUnits
import com.taldarix.nightfront.astro.SkyPoint
import com.taldarix.nightfront.astro.SkyProjection
import com.taldarix.nightfront.skymap.FramePose
import com.taldarix.nightfront.skymap.MosaicPlan
import com.taldarix.nightfront.ui.components.InfoTip

// Center of the visible sky area, leaving out the inset; falls back to the projection's own center.
private fun viewCenter(view: SkyView): SkyPoint {
    val projection: SkyProjection = view.projection ?: return SkyPoint(view.centerRa, view.centerDec)
    // Measured in projection pixels: with width 1000 and inset 200 the x is 400, so the center
    // shifts left of the inset. A null from unproject uses the projection's center instead.
    return projection.unproject((projection.width - view.insetWidth) / 2.0, projection.height / 2.0)
        ?: SkyPoint(projection.centerRa, projection.centerDec)
}

@Composable
private fun MosaicControls(frame: FramePaneState) {
    val pose: FramePose = frame.pose ?: return
    val plan = pose.grid
    // Grid edits are allowed only while nothing is busy or running, and only for a camera plan.
    val editable = !frame.isBusy && frame.activeTask == null && plan is MosaicPlan.Camera
    InfoTip("Columns \u00d7 rows of the mosaic grid; 1 \u00d7 1 is a single frame.") {
        MosaicGridSize(plan, editable, frame)
    }
    // Plans other than camera show just the grid size. The overlap controls need the camera plan's
    // overlap.
    if (plan !is MosaicPlan.Camera) {
        return
    }

    InfoTip("How much neighboring panels overlap, as NINA takes it: a percentage of the frame, or camera pixels.") {
        renderMosaicControls(plan, editable, frame)
    }
    // Both overlap rows get the same flag, so each can tell whether the plan currently holds a
    // percentage.
    val isPercent = plan.overlap is AngleUnits.Overlap.Percent
    InfoTip("Overlap as a percentage of the frame (NINA's default unit).") {
        renderMosaicOff(isPercent, frame, plan, editable)
    }
    InfoTip("Overlap in camera pixels, the same on both axes.") {
        renderMosaicOn(isPercent, frame, plan, editable)
    }
}

@Composable
private fun Stepper(value: Int, enabled: Boolean, onChange: (Int) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Panel counts stay within 1..10. The buttons disable at those ends rather than clamping.
        val canDecrease = enabled && value > 1
        IconButton(
            onClick = { stepDown(onChange, value) },
            enabled = canDecrease,
            content = { Text("\u2212") },
        )
        Text(text = value.toString(), style = MaterialTheme.typography.bodyMedium)
        val canIncrease = enabled && value < 10
        IconButton(
            onClick = { stepUp(onChange, value) },
            enabled = canIncrease,
            content = { Text("+") },
        )
    }
}

@Composable
private fun OverlapBox(value: String, enabled: Boolean, onCommit: (String) -> Unit) {
    // Keyed on value, so a new value from outside replaces the local text and drops unsaved
    // typing.
    val textState: MutableState<String> = remember(value) { mutableStateOf(value) }
    val focusedState: MutableState<Boolean> = remember { mutableStateOf(false) }
    val textStyle = MaterialTheme.typography.bodyMedium.copy(color = MaterialTheme.colorScheme.onSurface)
    val currentText = getStringState(textState)
    val cursorBrush = SolidColor(MaterialTheme.colorScheme.primary)
    val keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done)
    val onTextChangedLambda: (KeyboardActionScope) -> Unit = {
        onTextChanged(onCommit, value, textState, it)
    }
    // The IME Done action commits as well, alongside Enter and focus changes.
    val keyboardActions = KeyboardActions(onDone = onTextChangedLambda)
    val onFocusLambda: (FocusState) -> Unit = {
        handleFocusChange(onCommit, focusedState, textState, it)
    }
    val modifier = Modifier
        .width(56.dp)
        .border(1.dp, MaterialTheme.colorScheme.outline, MaterialTheme.shapes.extraSmall)
        .padding(horizontal = 6.dp, vertical = 4.dp)
        .onKeyEvent { event ->
            // Enter on either keyboard commits the typed value
            if (event.type == KeyEventType.KeyDown &&
                (event.key == Key.Enter || event.key == Key.NumPadEnter)
            ) {
                // This commits the text as typed, not the value passed in. Returning true consumes
                // Enter so the single-line field does not also act on it.
                onCommit(getStringState(textState))
                true
            } else {
                false
            }
        }
        .onFocusChanged(onFocusLambda)
    val fieldText = currentText
    val onValueChange: (String) -> Unit = {
        updateText(textState, it)
    }
    BasicTextField(
        value = fieldText,
        onValueChange = onValueChange,
        modifier = modifier,
        enabled = enabled,
        textStyle = textStyle,
        keyboardOptions = keyboardOptions,
        keyboardActions = keyboardActions,
        singleLine = true,
        cursorBrush = cursorBrush,
    )
}

@Composable
private fun BandSwitch(sky: BandSwitchState) {
    val view = sky.view
    // One image id, picked from the catalog and the current field of view, goes to both buttons.
    val imageId = CatalogPicker.pickImage(sky.config.catalog, view.fieldOfView).id
    InfoTip("Show DSS2 color, the broadband survey.") { broadbandButton(imageId, view) }
    InfoTip("Show the Northern Sky Narrowband Survey (H-alpha, OIII and SII).") { narrowbandButton(imageId, view) }
}
