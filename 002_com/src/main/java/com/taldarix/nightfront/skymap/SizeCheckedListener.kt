package com.taldarix.nightfront.skymap

import kotlin.jvm.internal.Ref

/**
 * Feeds every decoded row into the tile builder, and rejects a decode whose
 * reported size differs from the geometry's original size, recording the
 * size it saw in [observedSize].
 */
internal class SizeCheckedListener(
    private val geometry: PyramidGeometry,
    private val observedSize: Ref.ObjectRef<Pair<Int, Int>>,
    private val builder: PyramidTileBuilder,
) : ImageFileLoader.RowSink {
    override fun reportSize(
        width: Int, height: Int, bitsPerSample: Int, samplesPerPixel: Int,
    ) {
        if (width != geometry.originalWidth || height != geometry.originalHeight) {
            // Recorded before throwing, so the caller can read the real size after the decode
            // fails.
            observedSize.element = width to height
            throw IllegalStateException(
                "the original is ${width}×$height, not " +
                    "${geometry.originalWidth}×${geometry.originalHeight}",
            )
        }
    }

    /**
     * rowIndex is not passed on, so rows reach the builder in the order the loader delivers them.
     */
    override fun acceptRow(rowIndex: Int, pixels: IntArray) = builder.feedRow(pixels)
}
