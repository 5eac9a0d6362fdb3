package com.taldarix.nightfront.skymap

import com.taldarix.nightfront.astro.SkyProjection

internal object PlanBuilder {
    fun buildPlan(
        projection: SkyProjection,
        surveys: List<HipsSurvey>,
        cachedIndex: (HipsTexKey) -> Int?,
        isExcluded: (HipsTexKey) -> Boolean,
        cellIndexFor: (HipsSurvey) -> CellIndex?
    ): SkyPlan {
        val wants = mutableListOf<HipsTexKey>()
        val missing = mutableListOf<HipsTexKey>()
        val layers = mutableListOf<LayerPlan>()
        // Only the last valid survey counts as the top layer; if no survey is valid this is -1 and
        // no layers are built.
        val lastValid = surveys.indexOfLast { it.isValid }
        for ((i, n) in surveys.withIndex()) {
            if (!n.isValid) {
                continue
            }
            layers += layerFor(
                projection,
                n,
                i != lastValid,
                cachedIndex,
                isExcluded,
                cellIndexFor(n),
                wants,
                missing
            )
        }
        // Each layer's survey, paired with whether it is below the top layer
        // or only partly covered.
        val credits = EntryMapper.mapEnabled(
            layers.map { it.survey },
            layers.map { it.notTop || it.partial }
        )
        // Reversing puts the top layer first, and parent-texture requests come ahead of the
        // per-tile misses.
        return SkyPlan(layers.asReversed().toList(), wants + missing, credits)
    }

    private fun layerFor(
        projection: SkyProjection,
        n: HipsSurvey,
        notTop: Boolean,
        cachedIndex: (HipsTexKey) -> Int?,
        isExcluded: (HipsTexKey) -> Boolean,
        cells: CellIndex?,
        wants: MutableList<HipsTexKey>,
        missing: MutableList<HipsTexKey>
    ): LayerPlan {
        val order = HealpixCoverage.chooseOrder(projection, n.minOrder, n.maxOrder, n.tileWidth)
        val nside = HealpixCoverage.chooseNside(projection, order)
        // The parent texture is used only when both the survey's maxOrder and the chosen order
        // reach 3.
        val parent: HipsTexKey? =
            if (n.maxOrder >= 3 && order >= 3) {
                HipsTexKey.forSurvey(n.id)
            } else {
                null
            }
        // An excluded parent gives no code. An uncached parent is requested, but this plan still
        // gets null for it.
        val parentCode: Int? =
            if (parent != null) {
                if (isExcluded(parent)) {
                    null
                } else {
                    val code = cachedIndex(parent)
                    if (code == null) {
                        wants += parent
                    }
                    code
                }
            } else {
                null
            }
        // Ancestors shallower than order 3 or the survey's minOrder are never searched.
        val floor = maxOf(3, n.minOrder)
        var partial = false
        val tiles = mutableListOf<HipsTileDraw>()
        for (pix in HealpixCoverage.coveringPixels(projection, order, n.isGalactic)) {
            if (cells != null) {
                // 0 nothing listed here, 1 only deeper cells listed, 2 listed.
                when (cells.classify(order, pix)) {
                    // Pixels with no listed cell or descendant are dropped.
                    0 -> {
                        partial = true
                        continue
                    }
                    // These pixels are drawn but mark the layer partial, since only some
                    // descendants have data.
                    1 -> {
                        partial = true
                    }
                    else -> {}
                }
            } else if (!n.isFullSky) {
                // Without an index, only full-sky surveys count as covered.
                partial = true
            }
            val own = HipsTexKey(n.id, order, pix)
            if (isExcluded(own)) {
                partial = true
                continue
            }
            val idx = cachedIndex(own)
            if (idx != null) {
                tiles += HipsTileDraw(order, pix, own, CellTransform.fromCode(idx))
                continue
            }
            missing += own
            val resolved = resolveCell(n, order, pix, floor, cachedIndex, isExcluded, parent, parentCode)
            if (resolved != null) {
                tiles += resolved
            } else {
                partial = true
            }
        }
        return LayerPlan(n, order, nside, notTop, tiles, partial)
    }
    private fun resolveCell(
        n: HipsSurvey,
        order: Int,
        pix: Long,
        floor: Int,
        cachedIndex: (HipsTexKey) -> Int?,
        isExcluded: (HipsTexKey) -> Boolean,
        parent: HipsTexKey?,
        parentIdx: Int?
    ): HipsTileDraw? {
        val xy = HealpixGrid.toPixelCoords(order, pix)
        // Nearest cached ancestor first, offset to this cell's position.
        for (anc in order - 1 downTo floor) {
            val shift = order - anc
            val key = HipsTexKey(n.id, anc, pix ushr (2 * shift))
            // This returns null even when the parent texture is cached.
            if (isExcluded(key)) {
                // An excluded ancestor ends the search without a tile.
                return null
            }
            cachedIndex(key)?.let {
                return HipsTileDraw(order, pix, key, CellTransform.fromCode(it).offset(shift, xy.ix, xy.iy))
            }
        }
        // Otherwise the order-3 parent texture, if it is cached.
        if (parent == null || parentIdx == null) {
            return null
        }
        // For order 6, pix 1000, this gives scaleDepth 3 and cellPix 1000 ushr 6 = 15, the order-3
        // cell inside the parent texture.
        val scaleDepth = order - 3
        val cellPix = pix ushr (2 * scaleDepth)
        return HipsTileDraw(
            order,
            pix,
            parent,
            CellTransform.fromCell(cellPix, parentIdx).offset(scaleDepth, xy.ix, xy.iy)
        )
    }
}
