package com.taldarix.nightfront.ui

import com.taldarix.nightfront.app.TailOffsetRules
import com.taldarix.nightfront.model.OffsetMode
import java.time.LocalDate
import java.util.Locale

/**
 * User-facing wording for the frame offsets of comets and asteroids and
 * for the related status messages.  Computed values (caps, distances,
 * angles) arrive as parameters; nothing here judges or decides, it only
 * words.
 */
object OffsetMessages {

    /** Days from the orbital elements' epoch named by [staleElementsMessage]. */
    private val EPOCH_SPAN_DAYS = 180L

    /**
     * This must stay below EPOCH_SPAN_DAYS, because object properties initialize in declaration
     * order and this string is built only once.
     */
    private val STALE_ELEMENTS_MESSAGE =
        "Over $EPOCH_SPAN_DAYS days from its elements' epoch on every night"

    /** How a target's frame is labelled, from its offset mode. */
    enum class FrameCenter {
        USUAL,
        OFF_CENTER,
        OFF_FRAME,
        FACT
    }

    /** Two decimals dropped of trailing zeros, so 6.50 shows as 6.5 and 7.00 as 7. */
    fun formatArcminutes(arcminutes: Double): String =
        String.format(Locale.ROOT, "%.2f", arcminutes).trimEnd('0').trimEnd('.').ifEmpty { "0" }

    fun describeOffset(separationArcmin: Double, angleDeg: Double): String =
        "${formatArcminutes(separationArcmin / 60.0)}\u2032 from the head, ${formatArcminutes(angleDeg)}° from the tail"

    /** Tail direction caption; [direction] is already worded by the caller. */
    fun tailAngleMessage(tailPaDeg: Double, direction: String): String =
        "The tail points PA ${"%.0f".format(Locale.ROOT, tailPaDeg)}° $direction."

    fun phaseAngleMessage(phaseAngleDeg: Double): String =
        "Phase angle ${"%.1f".format(Locale.ROOT, phaseAngleDeg)}°: the tail lies nearly along the line of sight, " +
            "so its direction on the sky says little."

    /** Labels of the chart's x and y axes. */
    val chartAxisLabels: Pair<String, String>
        get() = "Date (month)" to "Magnitude (mag)"

    fun notMovableMessage(name: String): String =
        "\"$name\" is a comet or asteroid: its position comes from its orbit, " +
            "so it cannot be moved by hand. Nothing was changed."

    fun duplicateMessage(name: String): String =
        "\"$name\" is a comet or asteroid, and a designation can be on the list " +
            "only once, so it cannot be duplicated."

    /** A missing [fieldA] means the frame is centered on the head; a
     * missing [fieldB] counts as 0°. */
    fun frameCenterMessage(name: String, fieldA: Double?, fieldB: Double?): String =
        if (fieldA == null) {
            "\"$name\"'s frame is centered on its head; accepted frames kept."
        } else {
            "\"$name\"'s frame sits ${describeOffset(fieldA, fieldB ?: 0.0)}; accepted frames kept."
        }

    /** The save failed, so the requested frame offset did not take effect. */
    fun saveFailedMessage(name: String, failure: String?): String =
        "$name could NOT be saved (${failure ?: "unknown error"}), " +
            "so the frame offset was not changed."

    /**
     * Locale.ROOT keeps a period as the decimal separator, so a cap of 150 shows as "2.5".
     */
    fun offsetLimitMessage(capArcmin: Double): String =
        "The offset can be at most half the frame's diagonal, " +
            "${"%.1f".format(Locale.ROOT, capArcmin / 60.0)}\u2032 on this rig. Nothing was changed."

    fun notCometMessage(name: String): String =
        "\"$name\" is not a comet, so it has no tail to offset the frame from. " +
            "Nothing was changed."

    fun completedMessage(name: String): String =
        "\"$name\" is marked complete — clear its completion before changing " +
            "its frame offset. Nothing was changed."

    /** The reason an offset was refused, or null when it is accepted. */
    fun validationMessage(check: TailOffsetRules.PlanResult): String? = when (check.status) {
        // This when has no else, so adding an availability value will not compile until it is
        // worded here.
        TailOffsetRules.PlanStatus.OK -> null
        TailOffsetRules.PlanStatus.NO_OPTICS ->
            "The rig states no optics, so there is no frame to keep an offset inside. Nothing was changed."
        TailOffsetRules.PlanStatus.BAD_SEPARATION ->
            "The offset must be a distance of 0 or more. Nothing was changed."
        TailOffsetRules.PlanStatus.BAD_ANGLE ->
            "The angle from the tail must be from 0 up to (not including) 360°. Nothing was changed."
        // The check must carry capArcmin whenever it reports OVER_CAP, or a NullPointerException
        // is thrown here.
        TailOffsetRules.PlanStatus.OVER_CAP ->
            offsetLimitMessage(check.limitArcsec!!)
    }

    /** The label for [name]'s frame; a name without an offset mode is usual. */
    fun frameCenter(name: String, modes: Map<String, OffsetMode>): FrameCenter = when (modes[name]) {
        // Only a name absent from modes is USUAL; an explicit NONE mode is labelled FACT.
        null -> FrameCenter.USUAL
        OffsetMode.OFF_FRAME -> FrameCenter.OFF_FRAME
        OffsetMode.NONE -> FrameCenter.FACT
        OffsetMode.OFF_CENTER -> FrameCenter.OFF_CENTER
    }

    /**
     * Duplicate names are counted and listed each time, and an empty list still yields "0
     * target(s)".
     */
    fun unresolvedMessage(names: List<String>): String =
        "${names.size} target(s) could not be resolved via SIMBAD " +
            "(no stored coordinates): ${names.joinToString(", ")}. Kept and saved unchanged."

    fun unplaceableMessage(names: List<String>): String =
        "${names.size} comet or asteroid(s) could not be placed from their " +
            "orbital elements: ${names.joinToString("; ") { withNote(" is left out of planning: ", it) }}. " +
            "Left out of every plan; kept and saved unchanged."

    /** The add button's label. */
    fun addMessage(kindLabel: String?): String =
        "Add ${kindLabel?.lowercase() ?: "object"}"

    /** Which nights are not judged, from the judged range and the shown
     * window; "None suggested" leads when [none] is set.  Without both
     * range bounds no shown night is judged. */
    fun nightRangeMessage(
        truthFrom: LocalDate?,
        truthTo: LocalDate?,
        windowLow: LocalDate,
        windowHigh: LocalDate,
        none: Boolean
    ): String = truthFrom?.let { lo ->
        truthTo?.let { to ->
            val clippedLeft = lo.isAfter(windowLow)
            // A bound cuts the window only when it lies strictly inside it, so a bound equal to
            // the window's edge does not count.
            val clippedRight = to.isBefore(windowHigh)
            val what = when {
                clippedLeft && clippedRight -> "nights outside $lo to $to"
                clippedLeft -> "nights before $lo"
                else -> "nights after $to"
            } + " not judged. Type a window and Search."
            // Without none the first letter is capitalized, so "nights before …" becomes "Nights
            // before …".
            if (none) "None suggested; $what" else what.replaceFirstChar(Char::uppercase)
        }
    } ?: "No night shown is judged. Type a window and Search."

    fun staleElementsMessage(): String = STALE_ELEMENTS_MESSAGE

    /** Moves the text after [note] into parentheses; without [note], only
     * a trailing period is dropped. */
    private fun withNote(note: String, name: String): String {
        // Only the first occurrence of note splits, so "Alpha is left out of planning: no
        // elements." becomes "Alpha (no elements)".
        val at = name.indexOf(note)
        return if (at < 0) name.removeSuffix(".")
        else name.substring(0, at) + " (" + name.substring(at + note.length).removeSuffix(".") + ")"
    }
}
