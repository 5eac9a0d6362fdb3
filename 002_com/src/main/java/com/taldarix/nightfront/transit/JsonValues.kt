package com.taldarix.nightfront.transit

import kotlin.math.abs
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

// Tolerant readers for JSON values: JSON null, a blank value or a missing key reads as absent.

/** Lowercase a column key and keep only letters+digits, so `votable_main_id` → `votablemainid`. */
fun normalizeKey(key: String): String =
    buildString { for (c in key.lowercase()) if (c.isLetterOrDigit()) append(c) }

/** A JSON element as a finite double, or null for JSON null / a non-numeric value ('nan'). */
fun asDouble(element: JsonElement?): Double? {
    // An object or array reads as absent, not as an error.
    val primitive = element as? JsonPrimitive ?: return null
    if (primitive is JsonNull) return null
    val value = primitive.content.trim().toDoubleOrNull() ?: return null
    return value.takeIf { abs(it) <= Double.MAX_VALUE } // drops NaN and ±Infinity
}

/** A JSON element as a non-blank string, or null for JSON null / a blank value. */
fun asString(element: JsonElement?): String? {
    // A number primitive is returned as its text.
    val primitive = element as? JsonPrimitive ?: return null
    if (primitive is JsonNull) return null
    return primitive.content.trim().takeIf { it.isNotEmpty() }
}

/**
 * A missing key gives a null element, which reads as absent.
 */
fun JsonObject.getDouble(key: String): Double? = asDouble(this[key])
fun JsonObject.getString(key: String): String? = asString(this[key])

/** The same readers, called as `JsonValues.getString(entry, "name")`. */
object JsonValues {
    fun getString(obj: JsonObject, key: String): String? = obj.getString(key)
    fun getDouble(obj: JsonObject, key: String): Double? = obj.getDouble(key)
    fun normalizeKey(key: String): String = com.taldarix.nightfront.transit.normalizeKey(key)
}
