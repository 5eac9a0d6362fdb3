package com.taldarix.nightfront.skymap

/** Feeds every decoded row into the tile builder; the reported size is ignored. */
internal class TileOnlyListener(private val builder: PyramidTileBuilder) :
    ImageFileLoader.RowSink {
    /**
     * Without a size check, an original of any size is tiled without complaint.
     */
    override fun reportSize(
        width: Int, height: Int, bitsPerSample: Int, samplesPerPixel: Int,
    ) = Unit

    override fun acceptRow(rowIndex: Int, pixels: IntArray) = builder.feedRow(pixels)
}
