package com.taldarix.nightfront.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Text lambdas shown by the main window.
 */
internal object MainWindowLambdas {
    /**
     * Held as vals in an object, so every use gets the same lambda instance. Glyph entries use
     * typography labelLarge, and text labels use labelSmall.
     */
    val bulletLambda: @Composable () -> Unit = {
        Text("●", style = MaterialTheme.typography.labelLarge)
    }
    val communityLambda: @Composable () -> Unit = {
        Text("Community", style = MaterialTheme.typography.labelSmall)
    }
    val starLambda: @Composable () -> Unit = {
        Text("★", style = MaterialTheme.typography.labelLarge)
    }
    val whatsNewLambda: @Composable () -> Unit = {
        Text("What's new", style = MaterialTheme.typography.labelSmall)
    }
    val helpLambda: @Composable () -> Unit = {
        Text("?", style = MaterialTheme.typography.labelLarge)
    }
    val guideLambda: @Composable () -> Unit = {
        Text("Guide", style = MaterialTheme.typography.labelSmall)
    }
    /**
     * Takes a RowScope receiver, so it fits only slots that expect one. closeButtonLambda and
     * plusButtonLambda do the same.
     */
    val okButtonLambda: @Composable RowScope.() -> Unit = {
        Text("OK")
    }
    /**
     * The only entry that pads itself, with 12 dp horizontal and 6 dp vertical.
     */
    val skyLambda: @Composable () -> Unit = {
        Text("✦ Sky", style = MaterialTheme.typography.bodyMedium, modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp))
    }
    val hourglassLambda: @Composable () -> Unit = {
        Text(" ⏳", style = MaterialTheme.typography.bodyMedium)
    }
    val closeButtonLambda: @Composable RowScope.() -> Unit = {
        Text("×")
    }
    val plusButtonLambda: @Composable RowScope.() -> Unit = {
        Text("+")
    }
    val newImagingLambda: @Composable () -> Unit = {
        Text("New Imaging System")
    }
    val openLambda: @Composable () -> Unit = {
        Text("Open…")
    }
}
