package com.taldarix.nightfront.ui.sky

import java.nio.file.Path

/**
 * A survey thumbnail path, together with a copy path and the copy's size
 * ([copyWidth] x [copyHeight]).
 */
class ThumbnailEntry(
    val thumbnail: Path?,
    val copy: Path?,
    val copyWidth: Int,
    val copyHeight: Int,
)
