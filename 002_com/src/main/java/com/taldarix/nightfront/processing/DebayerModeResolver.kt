package com.taldarix.nightfront.processing

/**
 * Resolves the [Debayering] for a session from the camera's [cfaPattern] and whether
 * its frames already arrived demosaiced.
 *
 * Debayering switched off, no pattern, or already-debayered frames resolve to
 * [Debayering.UNDEBAYERED]; only patterned frames that still need demosaicing come
 * out [Debayering.DEBAYERED].
 */
object DebayerModeResolver {

  fun resolveMode(cfaPattern: String?, alreadyDebayered: Boolean, debayerEnabled: Boolean = true): Debayering {
    // Switching debayering off overrides both the pattern and the already-debayered flag.
    if (!debayerEnabled) return Debayering.UNDEBAYERED
    // Without a pattern there is no mosaic to demosaic.
    if (cfaPattern.isNullOrBlank()) return Debayering.UNDEBAYERED

    // Frames that already arrived demosaiced are not demosaiced again.
    return if (alreadyDebayered) Debayering.UNDEBAYERED else Debayering.DEBAYERED
  }
}
