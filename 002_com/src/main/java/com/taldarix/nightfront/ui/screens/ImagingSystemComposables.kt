/*
 * Holds fixed composable lambdas that supply the text for the imaging system screen's titles,
 * labels, hints and button contents. Each lambda is a val on a singleton object, so it is created
 * once and the same instance is reused on every recomposition. Lambdas with a RowScope receiver
 * fit row-scoped content slots such as Material 3 button content, and plain no-receiver lambdas
 * fit label or title slots. Nothing here holds state or needs calls in any order.
 */
package com.taldarix.nightfront.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.taldarix.nightfront.ui.FieldFormatter
import com.taldarix.nightfront.ui.IntervalText

/**
 * Composable lambdas used by the imaging system screen.
 */
object ImagingSystemComposables {

    /**
     * With no receiver and no style argument, this text takes whatever text style the slot it is
     * placed in provides.
     */
    val titleLambda: @Composable () -> Unit = { Text("Imaging System Name") }
    val rigDescriptionLambda: @Composable () -> Unit =
        { Text("Identifies this rig (telescope + camera) — also its tab label") }
    val telescopeLabelLambda: @Composable () -> Unit = { Text("Telescope") }
    val cameraLabelLambda: @Composable () -> Unit = { Text("Camera") }
    /**
     * The RowScope receiver is never used inside; it is there so the lambda's type matches
     * row-scoped button content slots.
     */
    val loadConfigButtonLambda: @Composable RowScope.() -> Unit =
        { Text("Load Config…") }
    val clearButtonLambda: @Composable RowScope.() -> Unit = { Text("Clear") }

    val wholeSecondsHintLambda: @Composable () -> Unit =
        { Text("Whole seconds, such as 30, 60, 120") }
    /**
     * Unlike the fixed strings around it, this text comes from FieldFormatter.emptyLabel(), called
     * each time the lambda composes.
     */
    val dynamicLabelLambda: @Composable () -> Unit =
        { Text(FieldFormatter.emptyLabel()) }
    val emptyMaximumLabelLambda: @Composable () -> Unit =
        { Text("Empty: no maximum") }
    /**
     * The text comes from IntervalText.emptyIntervalLabel(), called on each composition.
     */
    val currentLabelLambda: @Composable () -> Unit =
        { Text(IntervalText.emptyIntervalLabel()) }

    val crossButtonLambda: @Composable RowScope.() -> Unit = { Text("⧉") }
    /**
     * The error colour is read from MaterialTheme during composition, so it follows whichever
     * theme encloses the call site.
     */
    val crossIconButtonLambda: @Composable RowScope.() -> Unit =
        { Text("✕", color = MaterialTheme.colorScheme.error) }
    val addProfileButtonLambda: @Composable RowScope.() -> Unit = { Text("+ Add Profile") }
    val nameLabelLambda: @Composable () -> Unit = { Text("Name") }
    val clearTableButtonLambda: @Composable RowScope.() -> Unit = { Text("Clear table") }
    val relaxScaleLabelLambda: @Composable () -> Unit =
        { Text("Relax Scale (0–10):", style = MaterialTheme.typography.bodySmall) }

    /**
     * Renders the same glyph as crossButtonLambda, but it is a separate instance, so either can be
     * changed alone.
     */
    val copyButtonLambda: @Composable RowScope.() -> Unit = { Text("⧉") }
    val closeCrossButtonLambda: @Composable RowScope.() -> Unit =
        { Text("✕", color = MaterialTheme.colorScheme.error) }

    val addTemplateButtonLambda: @Composable RowScope.() -> Unit = { Text("+ Add Template") }
    val templateNameLabelLambda: @Composable () -> Unit = { Text("Template name") }

    val addFilterButtonLambda: @Composable RowScope.() -> Unit = { Text("+ Add Filter") }

    val closeIconButtonLambda: @Composable RowScope.() -> Unit =
        { Text("✕", color = MaterialTheme.colorScheme.error) }
    val closeButtonLambda: @Composable RowScope.() -> Unit =
        { Text("✕", color = MaterialTheme.colorScheme.error) }

    val addVariantButtonLambda: @Composable RowScope.() -> Unit = { Text("+ Add Variant") }
    val variantNameLabelLambda: @Composable () -> Unit = { Text("Variant name") }

    val closeVariantButtonLambda: @Composable RowScope.() -> Unit =
        { Text("✕", color = MaterialTheme.colorScheme.error) }
    val addFilterOverrideButtonLambda: @Composable RowScope.() -> Unit =
        { Text("+ Add Filter Override") }

    /**
     * With softWrap off and maxLines at 1, "default" stays on one line, and Text's default
     * overflow clips any excess instead of wrapping it.
     */
    val defaultLabelLambda: @Composable () -> Unit = {
        Text(
            "default",
            softWrap = false,
            maxLines = 1,
            style = MaterialTheme.typography.bodySmall
        )
    }
    /**
     * The onSurfaceVariant colour and labelSmall style mute this hint relative to the field
     * labels.
     */
    val wheelOrderHintLambda: @Composable () -> Unit = {
        Text(
            "Wheel order: use ↑ / ↓ to match your physical wheel",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelSmall
        )
    }

    val closeFilterButtonLambda: @Composable RowScope.() -> Unit =
        { Text("✕", color = MaterialTheme.colorScheme.error) }
    val addFilterButton2Lambda: @Composable RowScope.() -> Unit = { Text("+ Add Filter") }

    val nameLabel2Lambda: @Composable () -> Unit = { Text("Name") }
    /**
     * The label only states the #RRGGBB form; nothing here checks what the user types.
     */
    val colorHexLabelLambda: @Composable () -> Unit = { Text("Color hex (#RRGGBB)") }
    val astroBinFilterLabelLambda: @Composable () -> Unit = { Text("AstroBin filter") }
    val filterPageLabelLambda: @Composable () -> Unit = { Text("number or filter page URL") }
    val findOnAstroBinButtonLambda: @Composable RowScope.() -> Unit =
        { Text("Find on AstroBin") }

    /**
     * The secondary colour with bodySmall sets this hint apart from the error-coloured and
     * variant-coloured texts elsewhere in the object.
     */
    val horizonHintLambda: @Composable () -> Unit = {
        Text(
            "How low this rig can usefully point; a custom horizon replaces it",
            color = MaterialTheme.colorScheme.secondary,
            style = MaterialTheme.typography.bodySmall
        )
    }
    val loadHrzButtonLambda: @Composable RowScope.() -> Unit = { Text("Load .hrz…") }
    val reloadButtonLambda: @Composable RowScope.() -> Unit = { Text("Reload") }
    /**
     * Renders the same content as clearButtonLambda, as its own instance.
     */
    val clearButton2Lambda: @Composable RowScope.() -> Unit = { Text("Clear") }
}
