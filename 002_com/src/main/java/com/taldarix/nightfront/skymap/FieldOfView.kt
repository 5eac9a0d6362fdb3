package com.taldarix.nightfront.skymap

import com.taldarix.nightfront.astro.SkyView
import com.taldarix.nightfront.discovery.DiscoveryRegion
import kotlin.math.atan
import kotlin.math.hypot

/// Field-of-view helpers for a sky view.
internal object FieldOfView {
  /**
   * The view as a discovery query, centred on its RA/Dec with the field of view as radius.
   */
  fun target(view: SkyView): DiscoveryRegion =
    DiscoveryRegion(view.raDeg, view.decDeg, fieldOfView(view))

  /**
   * Field of view in degrees, from the screen's half-diagonal and the focal length.
   */
  fun fieldOfView(view: SkyView): Double {
    // Halving width and height makes hypot return the half-diagonal.
    val diagonalPixels = hypot(view.widthPx / 2.0, view.heightPx / 2.0)
    // For example, 1920×1080 gives a half-diagonal of about 1101.5 px. With focalPx 1000, this
    // yields 2·atan(0.551), about 57.7°.
    return Math.toDegrees(2.0 * atan(diagonalPixels / view.focalPx / 2.0))
  }
}
