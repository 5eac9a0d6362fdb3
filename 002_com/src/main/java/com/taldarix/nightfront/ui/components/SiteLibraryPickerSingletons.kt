/*
 * Holds the site library picker's fixed button, dialog and label texts as composable lambdas
 * stored in vals. Each caller gets the same instance rather than a new lambda on every
 * composition. Entries with a RowScope receiver fit button content slots, and the others fit plain
 * composable slots.
 */
package com.taldarix.nightfront.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object SiteLibraryPickerSingletons {
    val NoSavedSitesText: @Composable () -> Unit = {
        Text("No saved sites yet")
    }

    /**
     * The RowScope receiver matches the content slot of Material3 buttons, so the Text is placed
     * in the button's row.
     */
    val SaveButton: @Composable (RowScope.() -> Unit) = {
        Text("Save")
    }

    val SaveAsButton: @Composable (RowScope.() -> Unit) = {
        Text("Save As…")
    }

    val ManageSitesButton: @Composable (RowScope.() -> Unit) = {
        Text("Manage Sites…")
    }

    val OverwriteButton: @Composable (RowScope.() -> Unit) = {
        Text("Overwrite")
    }

    val CancelButton: @Composable (RowScope.() -> Unit) = {
        Text("Cancel")
    }

    val OverwriteDialogText: @Composable () -> Unit = {
        Text("Overwrite saved site?")
    }

    /**
     * Shows the same text as SaveButton but is a separate value, so changing one label leaves the
     * other unchanged.
     */
    val SaveDialogButton: @Composable (RowScope.() -> Unit) = {
        Text("Save")
    }

    val CancelDialogButton: @Composable (RowScope.() -> Unit) = {
        Text("Cancel")
    }

    val SaveAsNewSiteText: @Composable () -> Unit = {
        Text("Save As New Site")
    }

    val SiteNameLabel: @Composable () -> Unit = {
        Text("Site name")
    }

    val SaveAsNewSiteDialogButton: @Composable (RowScope.() -> Unit) = {
        Text("Save as new Site")
    }

    val UnlinkButton: @Composable (RowScope.() -> Unit) = {
        Text("Unlink")
    }

    val ResyncButton: @Composable (RowScope.() -> Unit) = {
        Text("Re-sync from Sites Library")
    }
}
