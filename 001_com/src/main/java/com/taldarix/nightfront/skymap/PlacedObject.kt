package com.taldarix.nightfront.skymap

import com.taldarix.nightfront.discovery.CatalogObject

/**
 * How the current viewport has placed one catalog object on screen. Used by
 * [HitTester] to resolve taps to an object.
 *
 * [polygon] is the screen-space outline as flat `[x0, y0, x1, y1, …]`, or `null`
 * when the object is drawn as a plain marker. [x]/[y] are the object center;
 * [sizePx] is the bounding diameter in pixels.
 */
class PlacedObject(
    val obj: CatalogObject,
    val x: Float,
    val y: Float,
    val sizePx: Float,
    val polygon: FloatArray?,
)
