package com.taldarix.nightfront.skymap

import kotlin.math.max
import kotlin.math.min

object TileSizePolicy {

    /**
     * Pixel limit of [tier] for an image of [width]x[height].
     *
     * [ImageTier.THUMBNAIL] and [ImageTier.MEDIUM] are capped at 320 and 2048 pixels but never
     * exceed the image's larger side. [ImageTier.COPY] is the larger side itself
     * (max(width, height)). [ImageTier.DEEP_ZOOM] has no fixed pixel limit.
     */
    fun limitFor(tier: ImageTier, width: Int, height: Int): Int? {
        // The larger side bounds every capped tier, e.g. 4000x3000 gives 4000, so THUMBNAIL is 320
        // and MEDIUM 2048.
        val native = max(width, height)
        return when (tier) {
            ImageTier.THUMBNAIL -> min(320, native)
            ImageTier.MEDIUM -> min(2048, native)
            ImageTier.COPY -> native
            ImageTier.DEEP_ZOOM -> null
        }
    }

    /**
     * Nearest member of [allowed] to [tier]: smallest member at or above it, otherwise the
     * largest below it; null when [allowed] holds no tier at all.
     */
    fun nearestAllowed(tier: ImageTier, allowed: Set<ImageTier>): ImageTier? {
        // Relies on ImageTier's declaration order, smallest to largest, via ordinal.
        val above = ImageTier.entries.filter { it.ordinal >= tier.ordinal && it in allowed }
            .minByOrNull { it.ordinal }
        if (above != null) return above
        return ImageTier.entries.filter { it.ordinal < tier.ordinal && it in allowed }
            .maxByOrNull { it.ordinal }
    }

    /**
     * Selects the tightest [ImageTier] whose [limitFor] limit covers [size], evaluated against
     * the actual native [width]x[height]; [ImageTier.MEDIUM] is skipped when the larger side is
     * at most 2048. If no capped tier covers [size], falls back to [ImageTier.DEEP_ZOOM] when
     * [hasHipsTiles] is true, otherwise [ImageTier.COPY].
     */
    fun chooseTier(size: Double, width: Int, height: Int, hasHipsTiles: Boolean): ImageTier {
        val native = max(width, height)
        for (tier in listOf(ImageTier.THUMBNAIL, ImageTier.MEDIUM, ImageTier.COPY)) {
            // At 2048 or below MEDIUM's limit equals COPY's, so COPY is chosen instead; e.g.
            // 1500x1000 at size 1000 skips MEDIUM and gets COPY (1500).
            if (tier == ImageTier.MEDIUM && native <= 2048) continue
            // limitFor returns null only for DEEP_ZOOM, which this loop never visits.
            val limit = limitFor(tier, width, height)!!
            if (size <= limit) return tier
        }
        return if (hasHipsTiles) ImageTier.DEEP_ZOOM else ImageTier.COPY
    }
}
