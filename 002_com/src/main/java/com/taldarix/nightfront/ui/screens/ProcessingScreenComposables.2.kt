package com.taldarix.nightfront.ui.screens

import androidx.compose.b.f.`as`
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Composable lambda singletons for the processing screen's buttons and labels.
internal object ProcessingScreenComposables {
    /**
     * The argument is ignored here and in the next six labels. It exists only so the lambda
     * matches slots typed (`as`) -> Unit. Each val is read from this object, so every caller gets
     * the same lambda instance.
     */
    val cancelButtonSecond: @Composable (`as`) -> Unit = @Composable { it: `as` ->
        Text("Cancel")
    }

    val cancelButtonThird: @Composable (`as`) -> Unit = @Composable { it: `as` ->
        Text("Cancel")
    }

    /**
     * The Dismiss labels use typography.l(), while the Cancel, Open folder and Remove them labels
     * keep Text's default style.
     */
    val dismissAllButton: @Composable (`as`) -> Unit = @Composable { it: `as` ->
        Text("Dismiss all", style = MaterialTheme.typography.l())
    }

    val cancelButtonFourth: @Composable (`as`) -> Unit = @Composable { it: `as` ->
        Text("Cancel")
    }

    val dismissButton: @Composable (`as`) -> Unit = @Composable { it: `as` ->
        Text("Dismiss", style = MaterialTheme.typography.l())
    }

    val openFolderButton: @Composable (`as`) -> Unit = @Composable { it: `as` ->
        Text("Open folder")
    }

    val removeThemButton: @Composable (`as`) -> Unit = @Composable { it: `as` ->
        Text("Remove them")
    }

    /**
     * From here on, each lambda forwards its `as` argument as `scope`, so the renderer receives
     * the caller's value unchanged.
     */
    val abandonRemoteJobButtonLambda: @Composable (`as`) -> Unit = @Composable { it: `as` ->
        abandonRemoteJobButton(scope = it)
    }

    val keepOldFlatButtonLambda: @Composable (`as`) -> Unit = @Composable { it: `as` ->
        renderKeepOldFlatButton(scope = it)
    }

    val useNewFlatElsewhereTextLambda: @Composable () -> Unit = @Composable {
        renderUseNewFlatElsewhereText()
    }

    val ellipsisTextLambda: @Composable (`as`) -> Unit = @Composable { it: `as` ->
        renderEllipsisText(scope = it)
    }

    val renameEllipsisTextLambda: @Composable () -> Unit = @Composable {
        renderRenameEllipsisText()
    }

    val organizeButtonLambda: @Composable (`as`) -> Unit = @Composable { it: `as` ->
        renderOrganizeButton(scope = it)
    }

    val organizeActionButtonLambda: @Composable (`as`) -> Unit = @Composable { it: `as` ->
        renderOrganizeActionButton(scope = it)
    }

    val reviewButtonLambda: @Composable (`as`) -> Unit = @Composable { it: `as` ->
        renderReviewButton(scope = it)
    }

    val reviewActionButtonLambda: @Composable (`as`) -> Unit = @Composable { it: `as` ->
        renderReviewActionButton(scope = it)
    }

    val stackButtonLambda: @Composable (`as`) -> Unit = @Composable { it: `as` ->
        renderStackButton(scope = it)
    }

    val stackActionButtonLambda: @Composable (`as`) -> Unit = @Composable { it: `as` ->
        renderStackActionButton(scope = it)
    }

    val newFolderNameTextLambda: @Composable () -> Unit = @Composable {
        renderNewFolderNameText()
    }

    val renameButtonLambda: @Composable (`as`) -> Unit = @Composable { it: `as` ->
        renderRenameButton(scope = it)
    }

    val cancelActionButtonLambda: @Composable (`as`) -> Unit = @Composable { it: `as` ->
        renderCancelActionButton(scope = it)
    }

    val renameActionButtonLambda: @Composable (`as`) -> Unit = @Composable { it: `as` ->
        renderRenameActionButton(scope = it)
    }

    val closeButtonLambda: @Composable (`as`) -> Unit = @Composable { it: `as` ->
        renderCloseButton(scope = it)
    }

    val blinkFirstLabelLambda: @Composable (`as`) -> Unit = @Composable { it: `as` ->
        blinkFirstLabel(scope = it)
    }

}
