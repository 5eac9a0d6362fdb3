package com.taldarix.nightfront.ui.sky

/** The texts over a card's altitude charts. */
internal object ChartText {
    /** The heading: the charts of [name], or of the object when it has no name. */
    fun chartsHeading(name: String): String = if (name.isBlank()) "Altitude" else "Altitude of $name"

    /** The tip: what the charts of [name] are worked out from ([source]), as the heuristic they are. */
    fun heuristicLabel(name: String, source: String): String =
        "${name.ifBlank { "The object" }}: altitude from $source at your config's site, with its twilight, " +
            "minimum altitude and horizon (a heuristic, not a forecast)."
}
