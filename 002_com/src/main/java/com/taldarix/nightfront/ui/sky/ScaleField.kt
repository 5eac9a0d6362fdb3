/*
 * Names five scale inputs; declaration order fixes each constant's ordinal.
 */
package com.taldarix.nightfront.ui.sky

enum class ScaleField { SCALE, FOCAL_LENGTH, PIXEL_SIZE, BINNING, DRIZZLE }
