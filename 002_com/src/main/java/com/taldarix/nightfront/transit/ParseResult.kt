package com.taldarix.nightfront.transit

/** The outcome of [ExoplanetCatalog.parsePlanets]: the usable elements + a count of skipped rows by reason. */
class ParseResult(
    val planets: List<PlanetElements>,
    /** Skipped row count by reason. */
    val skipped: Map<String, Int>,
)
