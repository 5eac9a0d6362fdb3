package com.taldarix.nightfront.ui.sky

import com.taldarix.nightfront.skymap.SiblingHints

// What the post dialog read from one image file: its dimensions (null when it could not be
// decoded), byte size, type label, EXIF orientation and the companion frame's hints.
internal data class ImageFileInfo(
    val width: Int?,
    val height: Int?,
    val fileSize: Long,
    val format: String,
    val orientation: Int,
    val metadata: SiblingHints?,
)
