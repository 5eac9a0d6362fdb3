/*
 * Holds fixed Compose labels, each property being a composable lambda that draws one Text with a
 * set string. Because they live in an object, each lambda is built once and the same instance is
 * returned on every read, so callers can pass a stable value into composable slots.
 */
package com.taldarix.nightfront.ui.sky

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Lambdas typed RowScope.() -> Unit fit slots that supply a row receiver, such as Material3 button
 * content, and the plain () -> Unit ones fit slots with no receiver. No body here uses the
 * receiver.
 */
internal object SkyGalleryPaneComposablesKt {
    val dismissLambda: @Composable (RowScope.() -> Unit) = { Text("Dismiss") }
    val mapLambda: @Composable (() -> Unit) = { Text("Map") }
    val gridLambda: @Composable (() -> Unit) = { Text("Grid") }
    val frameLambda: @Composable (() -> Unit) = { Text("Frame") }
    val postImagesLambda: @Composable (RowScope.() -> Unit) = { Text("Post images…") }
    val closeLambda: @Composable (RowScope.() -> Unit) = { Text("✕") }
    val useItLambda: @Composable (RowScope.() -> Unit) = { Text("Use it") }
    val noThanksLambda: @Composable (RowScope.() -> Unit) = { Text("No thanks") }
    val placeWithItLambda: @Composable (RowScope.() -> Unit) = { Text("Place with it…") }
    /**
     * Shows the same text as noThanksLambda, but it is a separate lambda object, so the two are
     * not equal by reference.
     */
    val noThanks2Lambda: @Composable (RowScope.() -> Unit) = { Text("No thanks") }
    val openOriginalLambda: @Composable (RowScope.() -> Unit) = { Text("Open original") }
    val editDetailsLambda: @Composable (RowScope.() -> Unit) = { Text("Edit details…") }
    val placeLambda: @Composable (RowScope.() -> Unit) = { Text("Place…") }
    val reSolveLambda: @Composable (RowScope.() -> Unit) = { Text("Re-solve") }
    val ellipsisLambda: @Composable (RowScope.() -> Unit) = { Text("⋯") }
    val solveOnlineLambda: @Composable (() -> Unit) = { Text("Solve online (slow)…") }
    val showInFolderLambda: @Composable (() -> Unit) = { Text("Show in folder") }
    val replaceImageLambda: @Composable (() -> Unit) = { Text("Replace image…") }
    val relinkOriginalLambda: @Composable (() -> Unit) = { Text("Relink original…") }
    val removeFromGalleryLambda: @Composable (() -> Unit) = { Text("Remove from gallery…") }
    val showOnMapLambda: @Composable (RowScope.() -> Unit) = { Text("Show on map") }
    val rebuildCopyLambda: @Composable (RowScope.() -> Unit) = { Text("Rebuild the copy from it") }
    val replaceImage2Lambda: @Composable (RowScope.() -> Unit) = { Text("Replace image…") }
    val cancelLambda: @Composable (RowScope.() -> Unit) = { Text("Cancel") }
    val replaceTheImageLambda: @Composable (() -> Unit) = { Text("Replace the image") }
    val chooseVersionLambda: @Composable (() -> Unit) = { Text("Choose the new version, the same pixel size as the original (another size is a new image: Post images…).") }
    val saveLambda: @Composable (RowScope.() -> Unit) = { Text("Save") }
    val cancel2Lambda: @Composable (RowScope.() -> Unit) = { Text("Cancel") }
    /**
     * removeSuffix runs each time this composes, so "Edit details…" loses its trailing ellipsis
     * and shows "Edit details". A string without that suffix would pass through unchanged.
     */
    val editDetails2Lambda: @Composable (() -> Unit) = { Text("Edit details…".removeSuffix("…")) }
    val titleLambda: @Composable (() -> Unit) = { Text("Title") }
    val objectLambda: @Composable (() -> Unit) = { Text("Object") }
    val raLambda: @Composable (() -> Unit) = { Text("RA (h m s)") }
    val decLambda: @Composable (() -> Unit) = { Text("Dec (° ′ ″)") }
    /**
     * Only this label sets color and style. It reads onSurface and bodyLarge from MaterialTheme at
     * composition time, so it follows the current theme rather than the ambient content color and
     * text style Text would otherwise use.
     */
    val imageScaleLambda: @Composable (() -> Unit) = { Text("Image scale", color = MaterialTheme.colorScheme.onSurface, style = MaterialTheme.typography.bodyLarge) }
    val rigLambda: @Composable (() -> Unit) = { Text("Rig") }
    val capturedFromLambda: @Composable (() -> Unit) = { Text("Captured from") }
    val capturedToLambda: @Composable (() -> Unit) = { Text("Captured to") }
    val notesLambda: @Composable (() -> Unit) = { Text("Notes") }
}
