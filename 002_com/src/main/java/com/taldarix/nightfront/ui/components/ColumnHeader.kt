/*
 * Builds table column headings that show a tip on hover. The label overload turns its text and
 * styling into a Text and hands it to the content overload as its content. The content overload
 * passes the tip, modifier and content on to HoverTip, so both overloads take the same path.
 */
package com.taldarix.nightfront.ui.components

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow

// A table column heading: the label wrapped in a hover tip.
@Composable
fun ColumnHeader(
    label: String,
    tip: String,
    modifier: Modifier = Modifier,
    style: TextStyle = MaterialTheme.typography.labelMedium,
    color: Color = Color.Unspecified,
    fontWeight: FontWeight? = null,
    textAlign: TextAlign? = null,
    maxLines: Int = Int.MAX_VALUE,
) {
    ColumnHeader(tip = tip, modifier = modifier) {
        // With a textAlign set, the text fills the full width so the alignment has room to show.
        // Lines beyond maxLines end in an ellipsis, but the default of Int.MAX_VALUE never cuts
        // any.
        Text(
            text = label,
            modifier = if (textAlign != null) Modifier.fillMaxWidth() else Modifier,
            color = color,
            style = style,
            fontWeight = fontWeight,
            textAlign = textAlign,
            maxLines = maxLines,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

// A table column heading with custom content wrapped in a hover tip.
@Composable
fun ColumnHeader(
    tip: String,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    // Passes all three arguments straight through, in the same order.
    HoverTip(tip, modifier, content)
}
