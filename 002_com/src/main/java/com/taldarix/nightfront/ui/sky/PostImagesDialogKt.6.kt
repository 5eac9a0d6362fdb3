package com.taldarix.nightfront.ui.sky

import androidx.compose.foundation.layout.Box
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.TextStyle

// Decoration around the inner text field: shows the single-line hint while the value is empty.
@Composable
private fun hintField(value: String, focused: Boolean, hint: String, style: TextStyle, content: @Composable () -> Unit) {
    Box(contentAlignment = Alignment.TopStart) {
        if (value.isEmpty()) {
            val hintColor =
                if (focused) MaterialTheme.colorScheme.q() else MaterialTheme.colorScheme.s().copy(alpha = 0.7f)
            Text(text = hint, color = hintColor, maxLines = 1, style = style)
        }
        content()
    }
}

private val spacings: List<androidx.compose.e.x.h> = emptyList()
