/*
 * Holds the picker's fixed labels as composable lambdas, each rendering a single Text. Because
 * each lambda is stored once in the object, callers pass the same instance on every recomposition
 * instead of building a new lambda.
 */
package com.taldarix.nightfront.ui.sky

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** Text content for the buttons, menu items and badges of the sky survey picker. */
internal object SkySurveyPickerSingletons {
    /**
     * With no receiver, this fits any slot typed as a plain composable lambda, unlike the RowScope
     * labels below.
     */
    val browseMoreSurveysText: @Composable () -> Unit = {
        Text("Browse more surveys\u2026")
    }

    val addByUrlOrFolderText: @Composable () -> Unit = {
        Text("Add by URL or folder\u2026")
    }

    /**
     * The RowScope receiver matches Material 3 button content slots, so this and the other
     * RowScope labels go straight into a button.
     */
    val removeButtonText: @Composable RowScope.() -> Unit = {
        Text("Remove")
    }

    /** Single-line "NC" badge. */
    val ncBadgeText: @Composable () -> Unit = {
        Text(
            "NC",
            style = MaterialTheme.typography.o(),
            color = MaterialTheme.colorScheme.j(),
            softWrap = false,
            maxLines = 1,
        )
    }

    val pointAtCopyButtonText: @Composable RowScope.() -> Unit = {
        Text("Point at a copy\u2026")
    }

    val useNinaOwnButtonText: @Composable RowScope.() -> Unit = {
        Text("Use NINA's own")
    }

    val layersButtonText: @Composable RowScope.() -> Unit = {
        Text("Layers \u25be")
    }

    val cancelButtonText: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }

    val findButtonText: @Composable RowScope.() -> Unit = {
        Text("Find")
    }

    val addToMySurveysButtonText: @Composable RowScope.() -> Unit = {
        Text("Add to my surveys")
    }

    val searchButtonText: @Composable RowScope.() -> Unit = {
        Text("Search")
    }

    val addButtonText: @Composable RowScope.() -> Unit = {
        Text("Add\u2026")
    }

    /**
     * Same text as closeFolderButtonText, but a separate property, so either label can change
     * alone.
     */
    val closeSearchButtonText: @Composable RowScope.() -> Unit = {
        Text("Close")
    }

    val readButtonText: @Composable RowScope.() -> Unit = {
        Text("Read")
    }

    val chooseFolderButtonText: @Composable RowScope.() -> Unit = {
        Text("Choose folder\u2026")
    }

    val closeFolderButtonText: @Composable RowScope.() -> Unit = {
        Text("Close")
    }
}
