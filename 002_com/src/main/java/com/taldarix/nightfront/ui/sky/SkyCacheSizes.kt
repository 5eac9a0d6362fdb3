/*
 * Immutable pair of Long sizes for survey and deep-zoom tiles, compared by value.
 */
package com.taldarix.nightfront.ui.sky

data class SkyCacheSizes(val surveyTiles: Long, val deepZoomTiles: Long)
