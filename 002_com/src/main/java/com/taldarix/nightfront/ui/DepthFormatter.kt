package com.taldarix.nightfront.ui

/** Presentation helpers for the depth-override field, in millimagnitudes. */
object DepthFormatter {
    /** A whole depth without its ".0"; empty when there is none. */
    fun formatNumber(value: Double?): String =
        value?.let { if (it == it.toLong().toDouble()) it.toLong().toString() else it.toString() } ?: ""

    /**
     * Parses a depth-override field: an empty field clears the override, a number is handed
     * to the state, and any other text gets an error message instead.
     */
    fun parseDepth(state: AnalysisState, raw: String): String? {
        // Surrounding spaces are ignored, so a field of only spaces clears the override.
        val text = raw.trim()
        // An empty field passes null, which clears the override.
        if (text.isEmpty()) return state.formatDepth(null)
        val value = text.toDoubleOrNull()
            ?: return "That is not a number. Enter a depth in millimagnitudes, or leave it empty."
        // The parsed value goes to the state unchecked, so zero and negative depths reach it too.
        return state.formatDepth(value)
    }
}
