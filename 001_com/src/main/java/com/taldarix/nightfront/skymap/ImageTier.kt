package com.taldarix.nightfront.skymap

/**
 * Image resolution tier, ordered from smallest to largest.
 * Used by [TileSizePolicy] to pick a tier for a requested size.
 */
enum class ImageTier { THUMBNAIL, MEDIUM, COPY, DEEP_ZOOM }
