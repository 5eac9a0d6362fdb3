/*
 * Holds fixed composable lambdas for the manual entry dialog's cancel button, field labels and
 * overlap tooltip, each kept as one shared instance in an object.
 */
package com.taldarix.nightfront.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** Shared content lambdas for [ManualEntryDialog]. */
internal object ManualEntryDialogSingletons {
    /**
     * The RowScope receiver lets this be passed as a Material3 button's content slot, which
     * expects a RowScope lambda.
     */
    val cancelButtonContent: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }

    val nameLabelContent: @Composable () -> Unit = {
        Text("Name / Label")
    }

    val typeOptionalContent: @Composable () -> Unit = {
        Text("Type (optional)")
    }

    val userContent: @Composable () -> Unit = {
        Text("USER")
    }

    val mosaicNameContent: @Composable () -> Unit = {
        Text("Mosaic name")
    }

    val rotationAngleContent: @Composable () -> Unit = {
        Text("Rotation Angle (°)")
    }

    val positionAngleContent: @Composable () -> Unit = {
        Text("NINA position angle, east of north")
    }

    val panelsAcrossContent: @Composable () -> Unit = {
        Text("Panels across")
    }

    val panelsDownContent: @Composable () -> Unit = {
        Text("Panels down")
    }

    /**
     * Private because it is only shown wrapped in the hover tip below.
     */
    private val overlapPercentContent: @Composable () -> Unit = {
        Text("Overlap (%)")
    }

    /**
     * This must stay below overlapPercentContent, because object properties initialize in order
     * and an earlier position would capture null.
     */
    val overlapHelpContent: @Composable () -> Unit = {
        HoverTip(
            tooltipText = "Overlap between neighboring panels, as a share of the frame",
            content = overlapPercentContent,
        )
    }
}
