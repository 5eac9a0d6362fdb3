/*
 * Supplies fixed composable text content for the sky-survey picker as vals on one object, so each
 * lambda is built once and the same reference is reused. Entries with a RowScope receiver can run
 * only inside a row scope, such as a Material3 button's content slot, while three entries take no
 * receiver.
 */
package com.taldarix.nightfront.ui.sky

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Text content lambdas for the labels and buttons of the sky-survey picker.
 */
object SkySurveyPickerLambdas {

    /**
     * With no receiver, this fits any slot typed as a plain composable function.
     */
    val browseMoreSurveysLambda: @Composable () -> Unit = {
        Text("Browse more surveys…")
    }

    val addByUrlLambda: @Composable () -> Unit = {
        Text("Add by URL or folder…")
    }

    val removeLambda: @Composable RowScope.() -> Unit = {
        Text("Remove")
    }

    /**
     * Style and colour are read from MaterialTheme at composition, so the text follows the current
     * theme, and softWrap false with maxLines 1 keeps it on one line.
     */
    val ncLambda: @Composable () -> Unit = {
        Text(
            "NC",
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.onSurface,
            softWrap = false,
            maxLines = 1,
        )
    }

    val pointAtCopyLambda: @Composable RowScope.() -> Unit = {
        Text("Point at a copy…")
    }

    val useNinaLambda: @Composable RowScope.() -> Unit = {
        Text("Use NINA's own")
    }

    val layersLambda: @Composable RowScope.() -> Unit = {
        Text("Layers ▾")
    }

    val cancelLambda: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }

    val findLambda: @Composable RowScope.() -> Unit = {
        Text("Find")
    }

    val addToMySurveysLambda: @Composable RowScope.() -> Unit = {
        Text("Add to my surveys")
    }

    val searchLambda: @Composable RowScope.() -> Unit = {
        Text("Search")
    }

    val addLambda: @Composable RowScope.() -> Unit = {
        Text("Add…")
    }

    /**
     * Has the same text as closeDialogLambda but is a separate value, so either can change alone.
     */
    val closeSurveyLambda: @Composable RowScope.() -> Unit = {
        Text("Close")
    }

    val readLambda: @Composable RowScope.() -> Unit = {
        Text("Read")
    }

    val chooseFolderLambda: @Composable RowScope.() -> Unit = {
        Text("Choose folder…")
    }

    val closeDialogLambda: @Composable RowScope.() -> Unit = {
        Text("Close")
    }
}
