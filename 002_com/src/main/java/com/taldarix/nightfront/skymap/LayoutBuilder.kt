package com.taldarix.nightfront.skymap

import com.taldarix.nightfront.astro.SkyView

/**
 * Pure assembly of a view's [ImageLayers]: one [ImageLayer] per
 * visible survey in `imagesOrder`, each with the tiles covering the
 * view resolved against the available textures, plus the archive
 * naming over all built layers.
 *
 * A tile with no data at its own order walks up its ancestor chain
 * down to `max(3, minOrder)` and draws the matching sub-window of
 * the first ancestor found; failing that, it is cut from the
 * survey's order-3 all-sky image. A layer with a tile that cannot
 * be drawn is marked partial.
 */
internal object LayoutBuilder {
    fun buildLayout(
        skyView: SkyView,
        imagesOrder: List<HipsSurvey>,
        textureSizeOf: (ImageStar) -> Int?,
        isExcluded: (ImageStar) -> Boolean,
        frameOf: (HipsSurvey) -> CellIndex?,
    ): ImageLayers {
        // All-sky images that are neither excluded nor available.
        val leftoversPrimary = ArrayList<ImageStar>()
        // Tiles in view that are neither excluded nor available at
        // their own order.
        val leftoversFallback = ArrayList<ImageStar>()
        // Visible layers only, in imagesOrder; the last visible one is
        // the only layer built with `isNonSource` cleared. The drawn
        // list is the layers reversed.
        val lastVisibleIndex = imagesOrder.indexOfLast { it.isValid }
        val nodes = ArrayList<ImageLayer>()
        imagesOrder.forEachIndexed { index, survey ->
            if (survey.isValid)
                nodes += buildNodeResult(
                    skyView, survey, index != lastVisibleIndex,
                    textureSizeOf, isExcluded, frameOf(survey), leftoversPrimary, leftoversFallback,
                )
        }

        // toList copies the reversed view. The naming below uses nodes in imagesOrder, not draw
        // order.
        val layers = nodes.asReversed().toList()
        return ImageLayers(
            layers,
            leftoversPrimary + leftoversFallback,
            EntryMapper.mapEnabled(nodes.map { it.survey }, nodes.map { it.isNonSource || it.partial }),
        )
    }

    /**
     * Resolves one layer's covering tiles at the order chosen for the
     * view. The [frame] classifies each tile; without a frame a
     * full-sky survey draws everything and any other survey draws
     * but is marked partial.
     */
    private fun buildNodeResult(
        skyView: SkyView,
        survey: HipsSurvey,
        isNonSource: Boolean,
        textureSizeOf: (ImageStar) -> Int?,
        isExcluded: (ImageStar) -> Boolean,
        frame: CellIndex?,
        leftoversPrimary: MutableList<ImageStar>,
        leftoversFallback: MutableList<ImageStar>,
    ): ImageLayer {
        val order = HealpixCoverage.chooseOrder(skyView, survey.minOrder, survey.maxOrder, survey.tileWidth)
        val view = HealpixCoverage.chooseNside(skyView, order)

        // The survey's order-3 all-sky image, the last-resort stand-in.
        val ancestorSource = if (survey.maxOrder >= 3 && order >= 3) ImageStar.forSurvey(survey.id)
            else null
        val ancestorTextureSize = if (ancestorSource != null) {
            // An excluded all-sky image is neither used nor listed as a leftover.
            if (isExcluded(ancestorSource)) null
            else textureSizeOf(ancestorSource).also { if (it == null) leftoversPrimary += ancestorSource }
        } else null
        // The ancestor search never goes coarser than order 3, where the all-sky image takes over.
        val stand = maxOf(3, survey.minOrder)

        var partial = false
        val candidates = mutableListOf<HipsTileDraw>()
        for (cell in HealpixCoverage.coveringPixels(skyView, order, survey.isGalactic)) {
            // 0: not drawn; 1: drawn, but the layer is incomplete; 2: drawn.
            val kind = when {
                frame != null -> frame.classify(order, cell)
                survey.isFullSky -> 2
                else -> 1
            }
            if (kind == 0) {
                partial = true
                continue
            } else if (kind == 1) {
                partial = true
            }
            val leaf = ImageStar(survey.id, order, cell)
            if (isExcluded(leaf)) {
                partial = true
                continue
            }
            val textureSize = textureSizeOf(leaf)
            if (textureSize != null) {
                candidates += HipsTileDraw(order, cell, leaf, TexMap.ofSize(textureSize))
                continue
            }
            leftoversFallback += leaf
            val standIn = findLeaf(
                survey, order, cell, stand, textureSizeOf, isExcluded,
                ancestorSource, ancestorTextureSize,
            )
            if (standIn == null) {
                partial = true
                continue
            }
            candidates += standIn
        }
        return ImageLayer(survey, order, view, isNonSource, candidates, partial)
    }

    /**
     * Finds a stand-in for a tile missing at its own order: the
     * nearest ancestor with data from `order - 1` down to [stand],
     * drawn through the tile's sub-window of it; failing that, the
     * tile's window in the order-3 all-sky image. Returns null when
     * an excluded ancestor is met first or nothing is available.
     */
    private fun findLeaf(
        survey: HipsSurvey,
        order: Int,
        startCell: Long,
        stand: Int,
        textureSizeOf: (ImageStar) -> Int?,
        isExcluded: (ImageStar) -> Boolean,
        ancestorSource: ImageStar?,
        ancestorTextureSize: Int?,
    ): HipsTileDraw? {
        val (x, y) = HealpixGrid.toPixelCoords(order, startCell)
        // Empty when order - 1 < stand, which goes straight to the all-sky image.
        for (ancestorOrder in order - 1 downTo stand) {
            val depth = order - ancestorOrder
            // Each order up divides the nested cell index by 4. Order 5 cell 100 has ancestor 25
            // at order 4 and 6 at order 3.
            val ancestor = ImageStar(survey.id, ancestorOrder, startCell ushr (2 * depth))
            // An excluded ancestor ends the search outright, so neither coarser ancestors nor the
            // all-sky image are tried.
            if (isExcluded(ancestor)) return null
            val textureSize = textureSizeOf(ancestor)
            if (textureSize != null) {
                return HipsTileDraw(order, startCell, ancestor, TexMap.ofSize(textureSize).subTile(depth, x, y))
            }
        }
        if (ancestorSource != null && ancestorTextureSize != null) {
            val depth = order - 3
            // This is the tile's order-3 cell: order 5 cell 100 gives cell 6. subTile then narrows
            // that window by the remaining depth.
            val uv = TexMap.forTile(startCell ushr (2 * depth), ancestorTextureSize)
            return HipsTileDraw(order, startCell, ancestorSource, uv.subTile(depth, x, y))
        }
        return null
    }
}
