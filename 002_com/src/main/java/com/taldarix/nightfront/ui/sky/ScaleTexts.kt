/*
 * Holds the five scale inputs as raw text, unparsed and unvalidated.
 */
package com.taldarix.nightfront.ui.sky

internal data class ScaleTexts(val scale: String, val focalLength: String, val pixelSize: String, val binning: String, val drizzle: String)
