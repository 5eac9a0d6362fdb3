package com.taldarix.nightfront.ui

import com.taldarix.nightfront.model.Binning
import java.math.BigDecimal
import kotlin.math.abs

/**
 * Formatting and parsing for the planning form's fields.
 */
object FieldFormatter {
    /** The labels of [Binning.binningValues], in the same order. */
    val exposureSeconds: List<String> = Binning.binningValues.map { Binning.toTimesLabel(it) }

    fun formatInteger(value: Int?): String = value?.toString() ?: ""

    /**
     * Parses the typed maximum exposure in seconds; an `s` suffix is ignored. A blank field
     * means no maximum, and text equal to the current value changes nothing (`null`). Anything
     * else is checked by [ConfigTargetList.validateExposure], or refused when not a whole number.
     */
    fun parseExposure(config: ConfigTargetList, text: String): String? {
        val trimmed = text.trim().removeSuffix("s").trim()
        if (trimmed.isEmpty()) return config.validateExposure(null)
        // With a current exposure of 30, typing "30s" or " 30 " returns null and changes nothing.
        if (trimmed == formatInteger(config.currentExposure)) return null
        // Decimals such as "30.5" are refused here and never reach validateExposure.
        val whole: Int = trimmed.toIntOrNull() ?: return "That is not a whole number of seconds. Enter one of the dark set's exposures, or leave it empty for no maximum."
        return config.validateExposure(whole)
    }

    /**
     * Selects the binning value at [index]; does nothing when [index] is out of range or the
     * value is already the current one.
     */
    fun setBinning(config: ConfigTargetList, index: Int) {
        val level = Binning.binningValues.getOrNull(index) ?: return
        // The current value is mapped through toBinning, so reselecting the level already shown
        // does not call setBinning.
        if (level == Binning.toBinning(config.transitBinning)) return
        config.setBinning(level)
    }

    /** Whether an optional flag is set and true. */
    fun isTrue(value: Boolean?): Boolean = value ?: false

    /** Whether both optional flags are set and true. */
    fun wants(camera: Boolean?, filter: Boolean?): Boolean = isTrue(camera) && isTrue(filter)

    /**
     * A fraction as the percentage it is entered as, e.g. 0.7 as "70"; empty for `null`.
     */
    fun formatPercent(fraction: Double?): String {
        if (fraction == null) return ""
        // NaN and the infinities fail this check, because comparisons with NaN are false. They are
        // shown as plain text, since BigDecimal cannot hold them.
        if (!(abs(fraction) <= Double.MAX_VALUE)) return fraction.toString()
        // Goes through the shortest decimal text, so 0.7 shows as 70 and not 70.00000000000001.
        return BigDecimal(fraction.toString())
            .movePointRight(2)
            .stripTrailingZeros()
            .toPlainString()
    }

    /** The label naming the default empty threshold. */
    fun emptyLabel(): String = "Empty: ${formatPercent(0.7)} %"

    /** Seconds as the label of the binning value they map to. */
    fun formatSeconds(seconds: Int?): String = Binning.toTimesLabel(Binning.toBinning(seconds))

    /**
     * Parses the typed percentage of full scale; a `%` suffix is ignored. A blank field means
     * the default, and text equal to the current value changes nothing (`null`). Anything else
     * is checked by [ConfigTargetList.validatePercent] as a fraction, or refused when not a number.
     */
    fun parsePercent(config: ConfigTargetList, text: String): String? {
        val trimmed = text.trim().removeSuffix("%").trim()
        if (trimmed.isEmpty()) return config.validatePercent(null)
        // The comparison uses the same formatting the field displays, so "70 %" with a current
        // value of 0.7 changes nothing.
        if (trimmed == formatPercent(config.currentPercent)) return null
        val v = trimmed.toBigDecimalOrNull() ?: return "That is not a number. Enter a percentage of full scale, or leave it empty for the default."
        // The point is shifted on the decimal text, so "70" becomes 0.7 and "12.5" becomes 0.125.
        return config.validatePercent(v.movePointLeft(2).toDouble())
    }
}
