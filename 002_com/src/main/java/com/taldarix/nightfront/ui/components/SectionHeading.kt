/*
 * Lays out a smaller section heading: a title with an optional grey line under it, and an optional
 * text button at the row's right end.
 */
package com.taldarix.nightfront.ui.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

/** A section's title, with an optional grey line under it and an optional link at its right. */
@Composable
fun SectionHeading(
    title: String,
    sub: String? = null,
    action: String? = null,
    onAction: () -> Unit = {},
) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(title, style = MaterialTheme.typography.titleSmall)
            if (sub != null) {
                Text(sub, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.secondary)
            }
        }
        // Only the label decides whether the button appears; onAction defaults to an empty lambda,
        // so a label passed without a handler gives a button that does nothing.
        if (action != null) {
            TextButton(onClick = onAction) { Text(action) }
        }
    }
}
