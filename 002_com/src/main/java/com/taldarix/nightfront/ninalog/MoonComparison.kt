/*
 * Groups a stricter and a looser list of moon-age spans with an optional band, two every-age flags
 * and two optional part levels, all compared by value.
 */
package com.taldarix.nightfront.ninalog

/**
 * A stricter and a looser set of moon-age spans, side by side.
 */
class MoonComparison(
    val stricter: List<MoonAgeSpan>,
    val looser: List<MoonAgeSpan>,
    val band: Int?,
    val stricterEveryAge: Boolean,
    val looserEveryAge: Boolean,
    val stricterPart: MoonPartLevel?,
    val looserPart: MoonPartLevel?
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is MoonComparison) return false

        // Span lists compare element by element through MoonAgeSpan equality, so the same spans in
        // a different order make two comparisons unequal.
        if (stricter != other.stricter) return false
        if (looser != other.looser) return false
        if (band != other.band) return false
        if (stricterEveryAge != other.stricterEveryAge) return false
        if (looserEveryAge != other.looserEveryAge) return false
        if (stricterPart != other.stricterPart) return false
        if (looserPart != other.looserPart) return false

        return true
    }

    override fun hashCode(): Int {
        var result = stricter.hashCode()
        result = 31 * result + looser.hashCode()
        // band is a nullable Int; hashCode on null gives 0, matching the explicit null handling of
        // the two part fields.
        result = 31 * result + band.hashCode()
        result = 31 * result + stricterEveryAge.hashCode()
        result = 31 * result + looserEveryAge.hashCode()
        result = 31 * result + (stricterPart?.hashCode() ?: 0)
        result = 31 * result + (looserPart?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "MoonComparison(stricter=$stricter, looser=$looser, band=$band, stricterEveryAge=$stricterEveryAge, looserEveryAge=$looserEveryAge, stricterPart=$stricterPart, looserPart=$looserPart)"
    }
}
