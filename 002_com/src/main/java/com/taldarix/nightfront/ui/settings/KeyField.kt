package com.taldarix.nightfront.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp

/**
 * A secret of the settings window (an API key): typed into a masked field, and handed to [onSet]
 * only when Set is pressed, so each keystroke is not stored.
 */
@Composable
fun KeyField(
    label: String,
    value: String,
    onValueChange: (String) -> Unit,
    onSet: () -> Unit,
) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        OutlinedTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier.weight(1f),
            label = { Text(label) },
            singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
        )
        OutlinedButton(onClick = onSet) { Text("Set") }
    }
}
