/*
 * Shows a modal confirmation with a Cancel button and a confirm button that can be disabled, with
 * an optional reason explaining why. Cancel and any dismiss request both call onDismiss, and only
 * the confirm button calls onConfirm.
 */
package com.taldarix.nightfront.ui.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/** A confirm dialog: a title, a message, a dismiss button and a confirm button. */
@Composable
fun ConfirmDialog(
    title: String,
    message: String,
    confirmLabel: String = "Remove",
    confirmEnabled: Boolean = true,
    disabledReason: String? = null,
    confirmDestructive: Boolean = true,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            Button(onClick = onConfirm, enabled = confirmEnabled) {
                // The error colour applies only while the button is enabled and destructive;
                // Unspecified leaves the button's own colour, including its disabled look.
                Text(
                    confirmLabel,
                    color = if (confirmEnabled && confirmDestructive) MaterialTheme.colorScheme.error else Color.Unspecified,
                )
            }
        },
        dismissButton = { Button(onClick = onDismiss) { Text("Cancel") } },
        title = { Text(title) },
        text = {
            Column {
                Text(message)
                // The reason appears only while confirm is disabled, so a reason passed with
                // confirmEnabled true is ignored.
                if (!confirmEnabled && disabledReason != null) {
                    Spacer(Modifier.height(12.dp))
                    Text(disabledReason, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
        },
    )
}
