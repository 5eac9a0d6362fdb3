package com.taldarix.nightfront.ui.sky

/**
 * Where a frame's geometry comes from: a single target, or a mosaic.
 */
sealed interface FrameSource {
    /** The name every UI surface shows for this source. */
    val name: String

    /** The same name, as the map's messages and the framing service read it. */
    val displayName: String get() = name

    /**
     * Target and Mosaic are separate data classes, so equal ids and names never make them equal.
     */
    data class TargetSource(
        val targetId: String,
        override val name: String
    ) : FrameSource

    data class MosaicSource(
        val mosaicId: String,
        override val name: String
    ) : FrameSource
}
