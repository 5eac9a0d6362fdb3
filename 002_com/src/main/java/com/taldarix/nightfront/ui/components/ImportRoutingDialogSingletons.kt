/*
 * Supplies fixed text content for the import routing dialog: two button labels typed as
 * ColumnScope extensions and two plain labels, each built once with the object and reused on every
 * access.
 */
package com.taldarix.nightfront.ui.components

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ImportRoutingDialogSingletons {
    val keepThemLambda: @Composable ColumnScope.() -> Unit = @Composable {
        Text("Keep them")
    }

    val cancelLambda: @Composable ColumnScope.() -> Unit = @Composable {
        Text("Cancel")
    }

    /**
     * Unlike the two above, these take no receiver, so they fit slots without a ColumnScope.
     */
    val projectNameLambda: @Composable () -> Unit = @Composable {
        Text("Project name")
    }

    val dontAssignLambda: @Composable () -> Unit = @Composable {
        Text("Don't assign")
    }
}
