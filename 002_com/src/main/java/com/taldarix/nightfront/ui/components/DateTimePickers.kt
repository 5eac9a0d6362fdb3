/*
 * Date and time picking controls: icon buttons that open a dialog seeded from the current field
 * text and report the confirmed choice back as formatted text. The date path parses with
 * DateTimeHelper, converts to epoch millis for Material's DatePicker, and converts back on
 * confirm. The time path parses with TimeText, keeps hour and minute in two int states, and lets
 * two TimeWheel composables edit them through callbacks. Each button owns an open flag: opening
 * puts the dialog into composition, and confirming or cancelling clears the flag. The glyph
 * helpers draw both icons as vector paths tinted with the surrounding content color.
 */
package com.taldarix.nightfront.ui.components

import androidx.compose.animation.core.animate
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.gestures.rememberDraggableState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import com.taldarix.nightfront.ui.TimeText
import java.time.LocalDate
import java.time.LocalTime
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/** A calendar button that opens Material DatePicker in a dialog and reports the picked date as text. */
@Composable
fun DatePickerButton(text: String, fallback: LocalDate, enabled: Boolean = true, onPicked: (String) -> Unit) {
        // Only this flag decides whether the dialog is composed. It survives recomposition, but
        // not removal of the button.
        var open by remember { mutableStateOf(false) }
        DatePickerIconButton(enabled = enabled, onClick = { open = true })
        if (open) {
                // This remember sits inside the if, so it leaves composition when the dialog
                // closes. Each new opening parses the current text again and uses fallback when
                // parsing gives null.
                val selected = remember { DateTimeHelper.parseDate(text) ?: fallback }
                DatePickerDialogFor(
                        initial = selected,
                        onDismiss = { open = false },
                        onPicked = { picked ->
                                open = false
                                onPicked(DateTimeHelper.formatDate(picked))
                        },
                )
        }
}

/** A compact calendar glyph button with a hint tooltip. */
@Composable
fun DatePickerIconButton(enabled: Boolean = true, onClick: () -> Unit) {
        // The tooltip text and the icon's content description are the same string, so hover and
        // accessibility say the same thing.
        HoverTip("Choose the date from a calendar.") {
                IconButton(onClick = onClick, enabled = enabled) {
                        PickerGlyph(calendar = true, description = "Choose the date from a calendar.")
                }
        }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DatePickerDialogFor(initial: LocalDate, onDismiss: () -> Unit, onPicked: (LocalDate) -> Unit) {
        // The picker works in epoch millis. The LocalDate is converted on the way in, and
        // fromEpochMillis converts it back on confirm.
        val state = rememberDatePickerState(initialSelectedDateMillis = DateTimeHelper.toEpochMillis(initial))
        DatePickerDialog(
                onDismissRequest = onDismiss,
                confirmButton = {
                        TextButton(
                                onClick = {
                                        state.selectedDateMillis?.let {
                                                // The let skips onPicked when nothing is selected.
                                                // The enabled flag below already keeps OK inactive
                                                // in that case.
                                                onPicked(DateTimeHelper.fromEpochMillis(it))
                                        }
                                },
                                enabled = state.selectedDateMillis != null,
                        ) {
                                Text("OK")
                        }
                },
                dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
        ) {
                DatePicker(state = state)
        }
}

/** A clock button that opens an hour/minute wheel dialog and reports the picked time as text. */
@Composable
fun TimePickerButton(text: String, fallback: LocalTime, enabled: Boolean = true, onPicked: (String) -> Unit) {
        // This follows the same open-flag pattern as DatePickerButton, but the icon button is
        // built inline instead of through a shared helper.
        var open by remember { mutableStateOf(false) }
        HoverTip("Choose the hour and minute (24-hour).") {
                IconButton(onClick = { open = true }, enabled = enabled) {
                        PickerGlyph(calendar = false, description = "Choose the hour and minute (24-hour).")
                }
        }
        if (open) {
                // Parsing uses TimeText.capabilityTime while output uses
                // DateTimeHelper.formatTime, so the two need to agree on the text format for the
                // value to round-trip.
                val selected = remember { TimeText.capabilityTime(text) ?: fallback }
                TimePickerDialogFor(
                        initial = selected,
                        onDismiss = { open = false },
                        onPicked = { picked ->
                                open = false
                                onPicked(DateTimeHelper.formatTime(picked))
                        },
                )
        }
}

@Composable
fun TimePickerDialogFor(initial: LocalTime, onDismiss: () -> Unit, onPicked: (LocalTime) -> Unit) {
        // Hour and minute are seeded from initial only on first composition. After that, only the
        // wheels' onChange callbacks write them.
        val hour = remember { mutableIntStateOf(initial.hour) }
        val minute = remember { mutableIntStateOf(initial.minute) }
        AlertDialog(
                onDismissRequest = onDismiss,
                confirmButton = {
                        TextButton(onClick = { onPicked(LocalTime.of(hour.intValue, minute.intValue)) }) { Text("OK") }
                },
                dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
                text = {
                        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
                                // The count is 24 for hours and 60 for minutes. Each wheel keeps
                                // its own index and pushes every change up into these states.
                                TimeWheel(hour.intValue, 24, "Hour") { hour.intValue = it }
                                Text(":", Modifier.padding(horizontal = 8.dp), style = MaterialTheme.typography.headlineSmall)
                                TimeWheel(minute.intValue, 60, "Minute") { minute.intValue = it }
                        }
                },
        )
}

/**
 * A wheel is five rows of this height, 180 dp, and rows sit 36 dp apart from the centre.
 */
private val ItemHeight = 36.dp
private val WheelWidth = 64.dp

/** A vertical wheel over [count] values, moved by scrolling, dragging, arrow keys or clicking a neighbour row. */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
private fun TimeWheel(initial: Int, count: Int, description: String, onChange: (Int) -> Unit) {
        // Drag and scroll work in pixels, so the row height is converted once per density.
        val itemHeightPx = with(LocalDensity.current) { ItemHeight.toPx() }
        val scope = rememberCoroutineScope()
        // This is the value shown in the centre row. It is seeded from initial once and afterwards
        // changed only through step.
        var index by remember { mutableIntStateOf(DateTimeHelper.wrapIndex(initial, count)) }
        // This is the sub-row pixel shift from dragging or from the settle animation. It is added
        // to every row's position.
        var offset by remember { mutableFloatStateOf(0f) }
        var settleJob by remember { mutableStateOf<Job?>(null) }
        // step reads and writes index through its state delegate, so a remembered lambda still
        // sees the current value. A zero delta is ignored, so onChange fires only on real moves.
        val step = remember(count, onChange) {
                { delta: Int ->
                        if (delta != 0) {
                                index = DateTimeHelper.wrapIndex(index + delta, count)
                                onChange(index)
                        }
                }
        }
        val colors = MaterialTheme.colorScheme
        val dragState = rememberDraggableState { delta ->
                val (steps, rest) = DateTimeHelper.snapToGrid(offset + delta, itemHeightPx)
                step(steps)
                offset = rest
        }
        Box(
                Modifier.width(WheelWidth)
                        .height(ItemHeight * 5)
                        .clipToBounds()
                        .semantics { contentDescription = description }
                        .onPointerEvent(PointerEventType.Scroll) { event ->
                                step(DateTimeHelper.signOf(event.changes.firstOrNull()?.scrollDelta?.y ?: 0f))
                                // Consuming every change keeps the same wheel event from also
                                // reaching enclosing scrollable content.
                                event.changes.forEach { it.consume() }
                        }
                        .draggable(
                                state = dragState,
                                orientation = Orientation.Vertical,
                                onDragStarted = { settleJob?.cancel() },
                                onDragStopped = {
                                        settleJob = scope.launch {
                                                // The leftover drag offset is animated back to 0 so
                                                // the centred value lines up with the highlight.
                                                animate(offset, 0f) { value, _ -> offset = value }
                                        }
                                },
                        )
                        .onKeyEvent { event ->
                                if (event.type != KeyEventType.KeyDown) {
                                        false
                                } else {
                                        when (event.key) {
                                                // Up moves the index down by one and Down moves it
                                                // up by one, which matches which neighbour value
                                                // sits above and below the centre.
                                                Key.DirectionUp -> {
                                                        step(-1)
                                                        true
                                                }
                                                Key.DirectionDown -> {
                                                        step(1)
                                                        true
                                                }
                                                else -> false
                                        }
                                }
                        }
                        .focusable(),
                contentAlignment = Alignment.Center,
        ) {
                // Highlight behind the selected row.
                Box(
                        Modifier.fillMaxWidth()
                                .height(ItemHeight)
                                .background(colors.secondaryContainer, RoundedCornerShape(8.dp)),
                )
                // Rows -3..3 are drawn although only five fit. With rows 36 dp apart, row 3's
                // centre is at 108 dp, past the 90 dp half-height, so it is clipped until a drag
                // slides it in.
                for (row in -3..3) {
                        val isCenter = row == 0
                        Box(
                                Modifier.offset { IntOffset(0, (row * itemHeightPx + offset).roundToInt()) }
                                        .graphicsLayer {
                                                // Opacity fades by a third per row of distance. Row
                                                // 0 gives 1, row 1 gives 2/3, row 2 gives 1/3 and
                                                // row 3 gives 0, and drag offset shifts these
                                                // smoothly.
                                                alpha = (1f - abs(row * itemHeightPx + offset) / itemHeightPx / 3).coerceIn(0f, 1f)
                                        }
                                        .fillMaxWidth()
                                        .height(ItemHeight)
                                        .then(if (isCenter) Modifier else Modifier.clickable { step(row) }),
                                contentAlignment = Alignment.Center,
                        ) {
                                // Each row's label goes through wrapIndex from index + row, so
                                // neighbours past either end of the range are mapped before padTwo
                                // formats them.
                                Text(
                                        DateTimeHelper.run { wrapIndex(index + row, count).padTwo() },
                                        color = if (isCenter) colors.onSecondaryContainer else colors.onSurfaceVariant,
                                        style = if (isCenter) MaterialTheme.typography.headlineSmall else MaterialTheme.typography.titleMedium,
                                )
                        }
                }
        }
}

@Composable
internal fun PickerGlyph(calendar: Boolean, description: String) {
        // The tint is read from LocalContentColor, so the glyph follows the enclosing button's
        // content color, which IconButton changes between enabled and disabled.
        val tint = LocalContentColor.current
        // The vector is rebuilt only when the kind or the tint changes, because the color is baked
        // into the paths.
        val icon = remember(calendar, tint) { if (calendar) calendarIcon(tint) else clockIcon(tint) }
        // Color.Unspecified stops Icon from tinting again, leaving the colors that were set in the
        // paths.
        Icon(imageVector = icon, contentDescription = description, tint = Color.Unspecified)
}

/**
 * Paths are written in a 24 by 24 viewport and drawn at 20 dp.
 */
private fun glyphBuilder(name: String) = ImageVector.Builder(
        name = name,
        defaultWidth = 20.dp,
        defaultHeight = 20.dp,
        viewportWidth = 24f,
        viewportHeight = 24f,
)

private fun calendarIcon(tint: Color): ImageVector {
        val builder = glyphBuilder("calendar")
        builder.path(
                stroke = SolidColor(tint),
                strokeLineWidth = 2f,
                strokeLineCap = StrokeCap.Round,
                strokeLineJoin = StrokeJoin.Round,
        ) {
                // This draws the calendar body from 4.5 to 19.5 across and 5.5 to 20 down.
                moveTo(4.5f, 5.5f)
                lineTo(19.5f, 5.5f)
                lineTo(19.5f, 20f)
                lineTo(4.5f, 20f)
                close()
                // A header line at y 10, then two binding rings at x 8.5 and 15.5 that rise above
                // the top edge to y 3.
                moveTo(4.5f, 10f)
                lineTo(19.5f, 10f)
                moveTo(8.5f, 3f)
                lineTo(8.5f, 7.5f)
                moveTo(15.5f, 3f)
                lineTo(15.5f, 7.5f)
        }
        // Small filled day squares.
        builder.path(fill = SolidColor(tint)) {
                // Five 2 by 2 squares sit in a grid with 3 units between square starts: three on
                // the row at y 13 and two below at y 16.
                for ((x, y) in listOf(8f to 13f, 11f to 13f, 14f to 13f, 8f to 16f, 11f to 16f)) {
                        moveTo(x, y)
                        lineTo(x + 2f, y)
                        lineTo(x + 2f, y + 2f)
                        lineTo(x, y + 2f)
                        close()
                }
        }
        return builder.build()
}

private fun clockIcon(tint: Color): ImageVector {
        val builder = glyphBuilder("clock")
        builder.path(
                stroke = SolidColor(tint),
                strokeLineWidth = 2f,
                strokeLineCap = StrokeCap.Round,
                strokeLineJoin = StrokeJoin.Round,
        ) {
                // Two 180-degree arcs of radius 9 between (21,12) and (3,12) together close a full
                // circle around the centre (12,12).
                moveTo(21f, 12f)
                arcTo(9f, 9f, 0f, false, true, 3f, 12f)
                arcTo(9f, 9f, 0f, false, true, 21f, 12f)
                close()
                // The hands run from the centre up to y 7 and out to (15.5,14).
                moveTo(12f, 7f)
                lineTo(12f, 12f)
                lineTo(15.5f, 14f)
        }
        return builder.build()
}
