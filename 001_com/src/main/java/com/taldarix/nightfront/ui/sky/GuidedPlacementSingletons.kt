/*
 * Holds fixed label text as composable lambdas. Each is a val on an object, so it is created once
 * and every read returns that same instance rather than a new lambda.
 */
package com.taldarix.nightfront.ui.sky

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object GuidedPlacementSingletons {
    val lockScaleLambda: @Composable () -> Unit = {
        Text("Lock scale")
    }

    val moveLambda: @Composable () -> Unit = {
        Text("Move")
    }

    val pinStarsLambda: @Composable () -> Unit = {
        Text("Pin stars")
    }

    val removeLastPinLambda: @Composable RowScope.() -> Unit = {
        Text("Remove last pin")
    }

    val clearPinsLambda: @Composable RowScope.() -> Unit = {
        Text("Clear pins")
    }

    val centerHereLambda: @Composable RowScope.() -> Unit = {
        Text("Center here")
    }

    val gaiaStarsLambda: @Composable () -> Unit = {
        Text("Gaia stars")
    }

    val refineLambda: @Composable RowScope.() -> Unit = {
        Text("Refine (snap to survey)")
    }

    val revertLambda: @Composable RowScope.() -> Unit = {
        Text("Revert")
    }

    val useItLambda: @Composable RowScope.() -> Unit = {
        Text("Use it")
    }

    val useScaleRotationLambda: @Composable RowScope.() -> Unit = {
        Text("Use its scale and rotation")
    }

    val keepMineLambda: @Composable RowScope.() -> Unit = {
        Text("Keep mine")
    }

    val cancelLambda: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }

    val savePlacementLambda: @Composable RowScope.() -> Unit = {
        Text("Save placement")
    }
}
