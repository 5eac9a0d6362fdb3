package com.taldarix.nightfront.ui.components

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue

/**
 * A collapsible section of an analysis page that keeps its own open state, starting from
 * [expanded]; the state is kept per [controller] (the page's owner) and [label].
 */
@Composable
fun renderAnalysisSection(
    controller: Any?,
    label: String,
    expanded: Boolean,
    content: @Composable ColumnScope.() -> Unit,
) {
    CollapsibleSection(controller, label, expanded, label, content)
}

/** As [renderAnalysisSection], the open state kept per [controller] and [key] while [label] may change. */
@Composable
fun CollapsibleSection(
    controller: Any?,
    key: Any,
    expanded: Boolean,
    label: String,
    content: @Composable ColumnScope.() -> Unit,
) {
    var open by remember(controller, key) { mutableStateOf(expanded) }
    CollapsibleSection(label, open, { open = it }, content = content)
}
