/*
 * Holds fixed text labels for a dialog as composable lambdas, each built once when the object
 * initializes; the getters return that same instance on every read.
 */
package com.taldarix.nightfront.ui.sky

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

object PostImagesDialogSingletons {

    /**
     * The RowScope receiver lets these lambdas fill row-based content slots such as button bodies.
     */
    private val chooseFilesLambda: @Composable RowScope.() -> Unit = {
        Text("Choose files…")
    }

    private val cancelLambda: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }

    private val removeLambda: @Composable RowScope.() -> Unit = {
        Text("Remove", fontSize = 12.sp)
    }

    /**
     * This one has no RowScope receiver, so it suits plain content slots rather than row ones.
     */
    private val noneLambda: @Composable () -> Unit = {
        Text("None")
    }

    val chooseFilesContent: @Composable RowScope.() -> Unit get() = chooseFilesLambda

    val cancelContent: @Composable RowScope.() -> Unit get() = cancelLambda

    val removeContent: @Composable RowScope.() -> Unit get() = removeLambda

    val noneContent: @Composable () -> Unit get() = noneLambda
}
