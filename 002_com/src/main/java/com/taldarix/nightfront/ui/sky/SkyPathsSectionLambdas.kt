/*
 * Holds fixed composable lambdas that each draw one Text label, kept as top-level values so every
 * caller reuses the same instance.
 */
package com.taldarix.nightfront.ui.sky

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * The RowScope receiver lets these lambdas fill row-shaped content slots, such as a button's.
 */
private val manageOnMapContent: @Composable RowScope.() -> Unit = { Text("Manage on the map\u2026") }

private val pointAtCopyContent: @Composable RowScope.() -> Unit = { Text("Point at a copy\u2026") }

private val useNinaOwnContent: @Composable RowScope.() -> Unit = { Text("Use NINA's own") }

private val clearContent: @Composable RowScope.() -> Unit = { Text("Clear") }

private val clearConfirmContent: @Composable RowScope.() -> Unit = { Text("Clear") }

/**
 * Unlike the others, this has no RowScope receiver, so it fits slots that take a plain composable.
 */
private val galleryFolderContent: @Composable () -> Unit = { Text("Gallery folder") }

private val changeContent: @Composable RowScope.() -> Unit = { Text("Change\u2026") }
