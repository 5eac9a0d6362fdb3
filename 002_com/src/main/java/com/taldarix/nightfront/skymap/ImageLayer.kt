package com.taldarix.nightfront.skymap

/**
 * One survey's layer of a view: its tiles at [order], each drawn with [nside] subdivisions;
 * [isNonSource] when a layer above it is drawn, [partial] when some of its cells have no tile.
 */
class ImageLayer(
    val survey: HipsSurvey,
    val order: Int,
    val nside: Int,
    val isNonSource: Boolean,
    val tiles: List<HipsTileDraw>,
    val partial: Boolean,
)

/** A view's layers, top first; the textures still to fetch; the credits of the drawn surveys. */
class ImageLayers(val items: List<ImageLayer>, val wants: List<ImageStar>, val credits: Map<String, String>)
