package com.taldarix.nightfront.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.taldarix.nightfront.model.OffsetMode
import com.taldarix.nightfront.ui.OffsetMessages.FrameCenter as FrameStatus

/**
 * Color for one moving-object prediction note line, chosen by the frame status that
 * [OffsetMessages.frameStatusFor] reads from the line's text and [levels]. Usual lines keep
 * [usual]; the other statuses take a color from the theme's color scheme.
 */
@Composable
fun movingTargetNoteColor(
    note: String,
    levels: Map<String, OffsetMode>,
    usual: Color,
): Color = when (OffsetMessages.frameCenter(note, levels)) {
    FrameStatus.USUAL -> usual
    // This `when` has no else, so it must cover every FrameStatus. Each status except USUAL reads
    // its color from the current theme.
    FrameStatus.OFF_CENTER -> MaterialTheme.colorScheme.tertiary
    FrameStatus.OFF_FRAME -> MaterialTheme.colorScheme.error
    FrameStatus.FACT -> MaterialTheme.colorScheme.onSurfaceVariant
}
