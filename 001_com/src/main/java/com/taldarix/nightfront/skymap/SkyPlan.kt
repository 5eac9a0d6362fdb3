package com.taldarix.nightfront.skymap

/**
 * A render plan: the layers to draw, the tile keys to request and the
 * credits of the drawn surveys.
 */
internal class SkyPlan(
    val layers: List<LayerPlan>,
    val wants: List<HipsTexKey>,  // tiles to fetch
    val credits: Map<String, String>,
)
