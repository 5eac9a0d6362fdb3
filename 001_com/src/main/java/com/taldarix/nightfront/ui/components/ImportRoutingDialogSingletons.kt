/*
 * Holds the import routing dialog's composable text lambdas as shared instances. Private fields
 * own each lambda, and public getters hand out that same instance on every read.
 */
package com.taldarix.nightfront.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Shared composable lambdas for the import routing dialog.
 */
internal object ImportRoutingDialogSingletons {
    /**
     * The RowScope receiver lets this run as content inside a row, such as a button's content
     * slot.
     */
    private val cancelText: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }

    private val projectNameText: @Composable () -> Unit = {
        Text("Project name")
    }

    private val dontAssignText: @Composable () -> Unit = {
        Text("Don't assign")
    }

    /**
     * Each getter returns the stored instance, so no new lambda is made per access.
     */
    val dismissButton: @Composable RowScope.() -> Unit
        get() = cancelText

    val projectNamePlaceholder: @Composable () -> Unit
        get() = projectNameText

    val dontAssignItemText: @Composable () -> Unit
        get() = dontAssignText
}
