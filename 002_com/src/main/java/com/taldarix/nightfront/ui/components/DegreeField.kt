package com.taldarix.nightfront.ui.components

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import kotlin.math.abs

/**
 * An angle field in degrees: takes decimal degrees ("39.7392", "-104.99") or degrees, minutes and
 * seconds ("39 44 21", "104°59'25\"") with an optional [positiveDirection] or [negativeDirection]
 * letter ("N"/"S", "E"/"W"). Each text that reads as an angle within ±[maxDegrees] goes to
 * [onValueParsed]; [onErrorChange] gets the reason a text does not, or null when it does.
 */
@Composable
fun DegreeField(
    value: Double,
    onValueParsed: (Double) -> Unit,
    label: String,
    maxDegrees: Int,
    positiveDirection: String,
    negativeDirection: String,
    onErrorChange: (String?) -> Unit,
) {
    // The typed text is kept while the value it gave comes back from the parent; a value changed
    // elsewhere replaces it.
    var text by remember { mutableStateOf(value.toString()) }
    var shown by remember { mutableStateOf(value) }
    if (value != shown) {
        shown = value
        if (parseDegrees(text, positiveDirection, negativeDirection) != value) text = value.toString()
    }
    OutlinedTextField(
        value = text,
        onValueChange = { typed ->
            text = typed
            val degrees = parseDegrees(typed, positiveDirection, negativeDirection)
            when {
                degrees == null -> onErrorChange("$label: not an angle (use 39.7392 or 39 44 21 $positiveDirection)")
                abs(degrees) > maxDegrees -> onErrorChange("$label must be within ±$maxDegrees°")
                else -> {
                    onErrorChange(null)
                    onValueParsed(degrees)
                }
            }
        },
        modifier = Modifier.fillMaxWidth(),
        label = { Text(label) },
        singleLine = true,
    )
}

/**
 * Degrees from decimal or degrees-minutes-seconds text; a leading minus or the [negative]
 * direction letter makes it negative. Null when the text is no angle.
 */
fun parseDegrees(text: String, positive: String, negative: String): Double? {
    var body = text.trim().uppercase()
    var sign = 1.0
    when {
        body.endsWith(negative.uppercase()) -> { sign = -1.0; body = body.dropLast(negative.length) }
        body.endsWith(positive.uppercase()) -> body = body.dropLast(positive.length)
    }
    body = body.trim()
    if (body.startsWith("-")) { sign = -sign; body = body.drop(1) } else body = body.removePrefix("+")
    val parts = body.split(Regex("[\\s°'\"′″:]+")).filter { it.isNotEmpty() }
    if (parts.isEmpty() || parts.size > 3) return null
    val numbers = parts.map { it.toDoubleOrNull()?.takeIf { n -> n.isFinite() && n >= 0 } ?: return null }
    // Minutes and seconds stay under 60.
    if (numbers.drop(1).any { it >= 60.0 }) return null
    return sign * (numbers[0] + numbers.getOrElse(1) { 0.0 } / 60.0 + numbers.getOrElse(2) { 0.0 } / 3600.0)
}
