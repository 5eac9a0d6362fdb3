package com.taldarix.nightfront.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Fixed dialog strings as lambdas created once. The two "open" lambdas show the same text but stay
 * separate per option. "Use suggested" sets softWrap false and maxLines 1, so a narrow button
 * keeps the label on one line rather than wrapping it.
 */
internal object CometAddDialogComposables {
    /**
     * Content for the "Cancel" button.
     */
    val cancelButtonContent: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }

    /**
     * Content for the dialog title.
     */
    val dialogTitleContent: @Composable () -> Unit = {
        Text("Add a comet or asteroid")
    }

    /**
     * Content for the designation field.
     */
    val designationHintContent: @Composable () -> Unit = {
        Text("Designation or name")
    }

    /**
     * Content showing example designations.
     */
    val exampleHintContent: @Composable () -> Unit = {
        Text("for example C/2025 R2, 12P/Pons-Brooks or 433 Eros")
    }

    /**
     * Label content for "Name" text field.
     */
    val nameLabelContent: @Composable () -> Unit = {
        Text("Name")
    }

    /**
     * Label content for "Orbitals name" text field.
     */
    val orbitalsNameLabelContent: @Composable () -> Unit = {
        Text("Orbitals name")
    }

    /**
     * Content for the "None" option.
     */
    val noneOptionContent: @Composable () -> Unit = {
        Text("None")
    }

    /**
     * Content for the "From night" option.
     */
    val fromNightOptionContent: @Composable () -> Unit = {
        Text("From night")
    }

    /**
     * Content showing "open" for the "From night" option.
     */
    val openFromNightContent: @Composable () -> Unit = {
        Text("open")
    }

    /**
     * Content for the "To night" option.
     */
    val toNightOptionContent: @Composable () -> Unit = {
        Text("To night")
    }

    /**
     * Content showing "open" for the "To night" option.
     */
    val openToNightContent: @Composable () -> Unit = {
        Text("open")
    }

    /**
     * Content for "Use suggested" button.
     */
    val useSuggestedButtonContent: @Composable RowScope.() -> Unit = {
        Text("Use suggested", softWrap = false, maxLines = 1)
    }
}
