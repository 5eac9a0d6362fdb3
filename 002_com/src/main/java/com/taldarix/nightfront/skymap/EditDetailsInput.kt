package com.taldarix.nightfront.skymap

/**
 * The editable details of a library image, as typed in the edit
 * sheet. Everything is text, prefilled from the current values.
 * The astrometry and camera fields (`raText`…`drizzleText`) are
 * optional and default to "".
 */
data class EditDetailsInput(
    val title: String,
    val rig: String,
    val systemId: String?,
    val objectText: String,
    val capturedFromText: String,
    val capturedToText: String,
    val notes: String,
    val raText: String = "",
    val decText: String = "",
    val scaleText: String = "",
    val focalLengthText: String = "",
    val pixelSizeText: String = "",
    val binningText: String = "",
    val drizzleText: String = "",
)
