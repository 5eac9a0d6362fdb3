package com.taldarix.nightfront.skymap

/**
 * The sky-map viewer's vector reference layers and their source credits, in one shared definition.
 */
object SkyLayers {
    /**
     * STARS is the only layer here that sets nc to true.
     */
    val STARS = VectorLayer(
        id = "stars",
        label = "Stars",
        credit = "ESA 1997, The Hipparcos and Tycho Catalogues (ESA SP-1200), via CDS/VizieR",
        nc = true,
    )

    val CONSTELLATION_LINES = VectorLayer(
        id = "constellation-lines",
        label = "Constellation lines",
        credit = "Constellation lines: Stellarium sky cultures (western), CC BY-SA",
    )

    /**
     * Reuses the lines credit, so credits holds the same text under both the lines id and the
     * labels id.
     */
    val CONSTELLATION_LABELS = VectorLayer(
        id = "constellation-labels",
        label = "Constellation labels",
        credit = CONSTELLATION_LINES.credit,
    )

    val CONSTELLATION_BOUNDARIES = VectorLayer(
        id = "constellation-boundaries",
        label = "Constellation boundaries",
        credit = "Constellation boundaries: Davenhall & Leggett 1989 (VI/49), after Delporte 1930, via CDS/VizieR",
    )

    /**
     * With a null credit, the grid gets no entry in credits.
     */
    val GRID = VectorLayer(id = "grid", label = "RA/Dec grid", credit = null)

    /** Every vector layer. */
    val all: List<VectorLayer> = listOf(
        STARS, CONSTELLATION_LINES, CONSTELLATION_LABELS, CONSTELLATION_BOUNDARIES, GRID,
    )

    /** Each layer's source credit, keyed by id; layers without a credit are left out. */
    val credits: Map<String, String> =
        all.mapNotNull { layer -> layer.credit?.let { layer.id to it } }.toMap()
}
