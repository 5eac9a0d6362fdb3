/*
 * Renders a collapsible block in which a text button with a triangle marker and label toggles
 * whether the caller's content is shown below it. DiagnosticsSection keeps the expanded flag as
 * local Compose state, starting from stored preferences, and passes it with a toggle callback to
 * CollapsibleSection. CollapsibleSection holds no state of its own and only reflects the flag it
 * is given.
 */
package com.taldarix.nightfront.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.taldarix.nightfront.app.AppPreferencesStore

@Composable
fun DiagnosticsSection(
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit
) {
    // remember has no keys, so preferences are read only on first composition, and later changes
    // to the store do not reset this flag.
    var expanded by remember { mutableStateOf(AppPreferencesStore.load().diagnosticsExpanded) }
    CollapsibleSection(
        label = "Diagnostics",
        expanded = expanded,
        onToggle = {
            expanded = it
            AppPreferencesStore.setAutoStart(it)
        },
        modifier = modifier,
        content = content
    )
}

@Composable
fun CollapsibleSection(
    label: String,
    expanded: Boolean,
    onToggle: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit
) {
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The click passes the negated current value, so the callback receives the new state, for
        // example true when the section is collapsed.
        TextButton(
            onClick = { onToggle(!expanded) },
            contentPadding = PaddingValues(horizontal = 6.dp, vertical = 2.dp)
        ) {
            Text(
                text = if (expanded) "▾ $label" else "▸ $label",
                color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.labelLarge
            )
        }
        // When collapsed, the content lambda is not composed at all, so any state it remembers is
        // discarded rather than merely hidden.
        if (expanded) {
            Spacer(modifier = Modifier.height(4.dp))
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.Start,
                content = content
            )
        }
    }
}
