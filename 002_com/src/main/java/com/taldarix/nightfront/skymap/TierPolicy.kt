package com.taldarix.nightfront.skymap

/** Maps image sizes and requested sizes to image tiers. */
object TierPolicy {
    /** The long-side request size for this tier, or null for deep-zoom. */
    fun sizeFor(
        tier: ImageTier,
        width: Int,
        height: Int,
    ): Int? {
        val longSide = maxOf(width, height)
        return when (tier) {
            ImageTier.THUMBNAIL -> minOf(320, longSide)
            ImageTier.MEDIUM -> minOf(2048, longSide)
            ImageTier.COPY -> longSide // the original's own long side
            ImageTier.DEEP_ZOOM -> null
        }
    }

    /**
     * Pick the smallest tier whose size covers [requestedLongSide]. MEDIUM is skipped
     * when the image's long side is at most 2048. If none covers it, DEEP_ZOOM when
     * [deepZoom] is set, else COPY.
     */
    fun pickTier(
        requestedLongSide: Double,
        width: Int,
        height: Int,
        deepZoom: Boolean,
    ): ImageTier {
        val longSide = maxOf(width, height)
        for (tier in listOf(ImageTier.THUMBNAIL, ImageTier.MEDIUM, ImageTier.COPY)) {
            // MEDIUM would equal COPY here. For example, a 1500 px long side gives 1500 for both.
            if (tier == ImageTier.MEDIUM && longSide <= 2048) continue
            // This holds because sizeFor returns null only for DEEP_ZOOM, which is not in this
            // list.
            val size = sizeFor(tier, width, height)!!
            // A request beyond the original's long side falls through. For example, 5000 on a
            // 4000x3000 image ends in DEEP_ZOOM or COPY.
            if (requestedLongSide <= size) return tier
        }
        return if (deepZoom) ImageTier.DEEP_ZOOM else ImageTier.COPY
    }

    /**
     * The nearest [available] tier for a request of [tier]. Prefer the smallest at or
     * above it; if only smaller tiers are available, return the largest of them.
     */
    fun nearestAvailable(
        tier: ImageTier,
        available: Set<ImageTier>,
    ): ImageTier? {
        // Ranking relies on ImageTier's declaration order, so reordering entries changes the
        // choice. An empty set gives null.
        val above = ImageTier.entries.filter { it.ordinal >= tier.ordinal && it in available }
        val firstAbove = above.minByOrNull { it.ordinal }
        if (firstAbove != null) return firstAbove
        return ImageTier.entries
            .filter { it.ordinal < tier.ordinal && it in available }
            .maxByOrNull { it.ordinal }
    }
}
