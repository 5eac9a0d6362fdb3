package com.taldarix.nightfront.ui

import com.taldarix.nightfront.app.PositiveGuard

/**
 * The hint lines shown with a cycle's Per cycle control.
 */
class CycleHint(
    val autofocusLine: String?,
    val showPerCycle: Boolean,
    val templateNote: String?
) {
    companion object {

        /**
         * The hint for the row, or none when the builder has no motion.
         * The autofocus line rides along only when [withAutofocus] is set.
         */
        fun create(
            builder: BookingForm,
            withAutofocus: Boolean
        ): CycleHint? {
            // With no motion, no hint is built at all, whatever withAutofocus is.
            builder.motion ?: return null

            val autofocusLine =
                when {
                    withAutofocus -> "Autofocus runs at every filter change, so this " +
                            "cycle focuses before each frame"

                    else -> null
                }

            // Template rows collapse the number to 1; say so, next to the control, instead of
            // letting it silently disagree.
            val templateLine =
                when {
                    // Any non-null note marks a template row. The same test hides the Per cycle
                    // control below.
                    builder.note != null -> "Rows from an exposure template count 1 per cycle."
                    else -> null
                }

            // A template hides the per-cycle control.
            return CycleHint(autofocusLine, builder.note == null, templateLine)
        }

        /**
         * Validates Per cycle input; null when valid, otherwise the inline message.
         */
        fun validateInput(text: String): String? {
            val trimmed = text.trim()
            val message =
                when {
                    // Blank input is valid and means unset.
                    trimmed.isEmpty() -> null

                    else -> {
                        // Values outside the Int range also give null here, so they get the
                        // message.
                        val count = trimmed.toIntOrNull()

                        when {
                            // Zero and negative counts are rejected, as is any text that is not a
                            // whole number.
                            count == null || count < 1 -> "Per cycle is a whole number, 1 or more."
                            else -> null
                        }
                    }
                }

            return message
        }

        /**
         * Applies Per cycle input to the row model; returns the error message for
         * invalid input (the row is left untouched) or null when applied.
         */
        fun applyInput(
            plan: ExposurePlan,
            text: String
        ): String? {
            // Validation comes first, so on an error plan.perCycle keeps its previous value. For
            // example, "3" stores 3, while "0" returns the message and stores nothing.
            val errorMessage = validateInput(text)
            if (errorMessage != null) {
                return errorMessage
            }

            // 1 and blank are both stored as unset.
            plan.perCycle = text.trim().toIntOrNull()?.takeIf { it != 1 }
            return null
        }

        /**
         * Text for the Per cycle field; an unset value shows as 1.
         */
        fun formatValue(plan: ExposurePlan): String =
            PositiveGuard.positiveOrOne(plan.perCycle).toString()
    }
}
