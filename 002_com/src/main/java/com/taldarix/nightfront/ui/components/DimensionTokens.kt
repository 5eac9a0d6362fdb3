package com.taldarix.nightfront.ui.components

import androidx.compose.ui.unit.dp

// Centralized dimension tokens for use in composables
object DimensionTokens {
	val rowHeight = 40.dp
	val iconSize = 40.dp
	val headerHeight = 52.dp
	/**
	 * smallSpacing and tinySpacing share 4.dp, and changing one leaves the other unchanged.
	 */
	val smallSpacing = 4.dp
	val tinySpacing = 4.dp
	val padding = 10.dp
	/** Gap between table columns. */
	val columnSpacing = 8.dp
	/** Diameter of a table row's round in-frame marker. */
	val markerSize = 10.dp
}
