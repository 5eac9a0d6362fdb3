/*
 * Holds the fixed text labels of a site-management dialog as composable lambdas kept in one
 * object, so every caller reuses the same lambda instances.
 */
package com.taldarix.nightfront.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object SiteLibraryDialogSingletons {
    /**
     * The RowScope receiver matches the content slot of Material3 buttons; the title lambda below
     * has no receiver.
     */
    val closeButtonLambda: @Composable RowScope.() -> Unit = {
        Text("Close")
    }

    val manageSitesTitleLambda: @Composable () -> Unit = {
        Text("Manage Sites")
    }

    val saveButtonLambda: @Composable RowScope.() -> Unit = {
        Text("Save")
    }

    val cancelButtonLambda: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }

    val renameButtonLambda: @Composable RowScope.() -> Unit = {
        Text("Rename")
    }

    val deleteButtonLambda: @Composable RowScope.() -> Unit = {
        Text("Delete")
    }
}
