package com.taldarix.nightfront.ui

/** Hover tips of the Moon charts. */
object ChartTips {
    /** The overlay chart's tip: which curve is solid, whether a dashed suggestion is drawn, and the table's steps. */
    fun toggleNote(suggestedShown: Boolean, isProfile: Boolean): String {
        val current = if (isProfile) "Solid: your profile's separation by Moon age" else "Solid: Min Moon Separation"
        val suggested = if (suggestedShown) "; dashed: the suggested curve" else ""
        return "$current$suggested; steps: the moon table per Moon-altitude band, hatched where it avoids."
    }
}
