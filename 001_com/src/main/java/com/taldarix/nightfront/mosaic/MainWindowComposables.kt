/*
 * Holds fixed main-window text as composable lambda values rather than functions, so each can be
 * passed straight into a composable slot. Single symbols use labelLarge and word captions use
 * labelSmall from the current MaterialTheme. Three labels take a RowScope receiver instead of
 * plain () -> Unit.
 */
package com.taldarix.nightfront.mosaic

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Fixed text content used by the main window.
 */
internal val bulletText: @Composable () -> Unit = {
    Text("●", style = MaterialTheme.typography.labelLarge)
}
internal val communityLabel: @Composable () -> Unit = {
    Text("Community", style = MaterialTheme.typography.labelSmall)
}
internal val starText: @Composable () -> Unit = {
    Text("★", style = MaterialTheme.typography.labelLarge)
}
internal val whatsNewLabel: @Composable () -> Unit = {
    Text("What's new", style = MaterialTheme.typography.labelSmall)
}
internal val questionMarkLabel: @Composable () -> Unit = {
    Text("?", style = MaterialTheme.typography.labelLarge)
}
internal val guideLabel: @Composable () -> Unit = {
    Text("Guide", style = MaterialTheme.typography.labelSmall)
}
/**
 * The RowScope receiver gives this lambda the same type as a Material3 button's content parameter,
 * so it cannot go where a plain composable is expected.
 */
internal val okButtonLabel: @Composable RowScope.() -> Unit = {
    Text("OK")
}
/**
 * Unlike the other labels, this one carries its own padding of 12 dp horizontally and 6 dp
 * vertically.
 */
internal val skyLabel: @Composable () -> Unit = {
    Text(
        "✦ Sky",
        modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
        style = MaterialTheme.typography.bodyMedium,
    )
}
/**
 * The leading space is part of the string, so it renders as a gap before the hourglass.
 */
internal val hourglassLabel: @Composable () -> Unit = {
    Text(" ⏳", style = MaterialTheme.typography.bodyMedium)
}
internal val closeIconLabel: @Composable RowScope.() -> Unit = {
    Text("×")
}
internal val plusIconLabel: @Composable RowScope.() -> Unit = {
    Text("+")
}
internal val newImagingLabel: @Composable () -> Unit = {
    Text("New Imaging System")
}
internal val openEllipsisLabel: @Composable () -> Unit = {
    Text("Open…")
}
