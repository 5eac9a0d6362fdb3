/*
 * Draws a single-choice segmented button row with one button for each option of any type T.
 * SegmentedTabRow opens the row scope, and TabRowContent builds a button for each option inside
 * it. Each button is marked selected by equality with the selected value and shaped by its
 * position. Each label goes through TabItem, which passes the option's tooltip text to HoverTip.
 * TabLabel then draws the label as one unwrapped line and reports its text layout to
 * onLabelLayout.
 */
package com.taldarix.nightfront.ui.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.SingleChoiceSegmentedButtonRowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextLayoutResult

@Composable
fun <T> SegmentedTabRow(
    options: List<T>,
    selected: T,
    onSelect: (T) -> Unit,
    label: (T) -> String,
    modifier: Modifier = Modifier,
    tooltip: (T) -> String? = { null },
    onLabelLayout: (TextLayoutResult) -> Unit = {},
) {
    SingleChoiceSegmentedButtonRow(modifier = modifier) {
        // The row's receiver is also passed explicitly as scope, and TabRowContent uses it for its
        // SegmentedButton calls.
        TabRowContent(options, selected, onSelect, label, tooltip, onLabelLayout, this)
    }
}

@Composable
private fun <T> SingleChoiceSegmentedButtonRowScope.TabRowContent(
    options: List<T>,
    selected: T,
    onSelect: (T) -> Unit,
    label: (T) -> String,
    tooltip: (T) -> String?,
    onLabelLayout: (TextLayoutResult) -> Unit,
    scope: SingleChoiceSegmentedButtonRowScope,
) {
    options.forEachIndexed { index, option ->
        val onClick = remember(onSelect, option) { { onSelect(option) } }
        with(scope) {
            // Equality decides the selection, so no button is selected if selected is not in
            // options, and duplicate options are all selected. The index and count let itemShape
            // round only the row's outer ends.
            SegmentedButton(
                selected = option == selected,
                onClick = onClick,
                label = { TabItem(label, option, tooltip, onLabelLayout) },
                shape = SegmentedButtonDefaults.itemShape(index = index, count = options.size),
            )
        }
    }
}

@Composable
private fun <T> TabItem(
    label: (T) -> String,
    option: T,
    tooltip: (T) -> String?,
    onLabelLayout: (TextLayoutResult) -> Unit,
) {
    // With the default tooltip, HoverTip receives null for every option.
    HoverTip(tooltip(option)) {
        TabLabel(label, option, onLabelLayout)
    }
}

@Composable
private fun <T> TabLabel(
    label: (T) -> String,
    option: T,
    onTextLayout: (TextLayoutResult) -> Unit,
) {
    Box(
        modifier = Modifier.height(IntrinsicSize.Max),
    ) {
        // Wrapping is off and the label is limited to one line. Every layout result is forwarded,
        // so callers can inspect the measured text.
        Text(
            text = label(option),
            softWrap = false,
            maxLines = 1,
            onTextLayout = onTextLayout,
        )
    }
}
