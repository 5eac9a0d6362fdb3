package com.taldarix.nightfront.skymap

/**
 * The attribution for the layers currently in view: a credit line plus the detailed
 * acknowledgments for the sources that provide one.
 */
class SkyCredits(
    /** Distinct survey, basemap and layer credits, in order. */
    val credits: List<String>,
    /** Detailed acknowledgments (per-source title + full text) for the attribution click-through. */
    val acknowledgments: List<SkyAcknowledgment>,
) {
    /** The attribution line the overlay shows, the credits joined with `" · "`. */
    fun formatCredits(): String = credits.joinToString(" · ")

    /**
     * Equality compares list contents, so two builds with the same credits and acknowledgments
     * compare equal.
     */
    override fun equals(other: Any?): Boolean =
        other is SkyCredits && credits == other.credits && acknowledgments == other.acknowledgments

    /**
     * Hash uses the same two lists as equals, which keeps the two consistent.
     */
    override fun hashCode(): Int = credits.hashCode() * 31 + acknowledgments.hashCode()
}
