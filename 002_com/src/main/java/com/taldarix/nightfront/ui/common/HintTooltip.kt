package com.taldarix.nightfront.ui.common

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.taldarix.nightfront.ui.components.HoverTip

/** Shows [text] in a tooltip while [content] is hovered: [HoverTip] under the name the main window calls. */
@Composable
fun HintTooltip(text: String?, modifier: Modifier = Modifier, content: @Composable () -> Unit) =
    HoverTip(text, modifier, content)
